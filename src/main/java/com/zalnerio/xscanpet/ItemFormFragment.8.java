package com.zalnerio.xscanpet;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import com.zalnerio.tools.dialogs.CustomDialogHelp;
import com.zalnerio.tools.dialogs.OnDialogDoneListener;
import com.zalnerio.tools.dialogs.ToastTools;
import com.zalnerio.xscanpet.asyncFragments.AsyncSaveFileFragmentBase;
import com.zalnerio.xscanpet.database.ColumnVO;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Form for one row, with one input view per entry of AppConfig.excelCols. It also receives dialog
 * results and save-file callbacks.
 */
public class ItemFormFragment extends MenuOptionFragment implements OnDialogDoneListener,
    AsyncSaveFileFragmentBase.SaveExcelFileCallbacks {
  
  View root;
  private LinearLayout progressBar;
  ScrollView formContainer;
  String pendingFileName;
  boolean fotoChanged;
  
  /**
   * Error toasts fall back to a long plain toast, OK toasts to a short one. When there is no
   * activity or resources, failures are swallowed and nothing is shown.
   */
  private void toastError(int resourceId) {
    try {
      String mensaje = getResources().getString(resourceId);
      try {
        // throws when the fragment is detached, falling back to a plain toast
        getActivity().getLayoutInflater();
        ToastTools.showErrorToast(getActivity(), mensaje);
      } catch (Exception e) {
        Toast.makeText(getActivity(), mensaje, Toast.LENGTH_LONG).show();
      }
    } catch (Exception e) {}
  }
  
  /**
   * Takes already-resolved text. If even the plain toast fails, it is silently dropped.
   */
  private void toastError(String mensaje) {
    try {
      getActivity().getLayoutInflater();
      ToastTools.showErrorToast(getActivity(), mensaje);
    } catch (Exception e) {
      try {
        Toast.makeText(getActivity(), mensaje, Toast.LENGTH_LONG).show();
      } catch (Exception ee) {}
    }
  }
  
  private void toastOK(int resourceId) {
    try {
      String mensaje = getResources().getString(resourceId);
      try {
        getActivity().getLayoutInflater();
        ToastTools.showOkToast(getActivity(), mensaje);
      } catch (Exception e) {
        Toast.makeText(getActivity(), mensaje, Toast.LENGTH_SHORT).show();
      }
    } catch (Exception e) {}
  }

  private void toastOK(String mensaje) {
    try {
      getActivity().getLayoutInflater();
      ToastTools.showOkToast(getActivity(), mensaje);
    } catch (Exception e) {
      try {
        Toast.makeText(getActivity(), mensaje, Toast.LENGTH_SHORT).show();
      } catch (Exception ee) {}
    }
  }
  
  private void setSpinnerValues(ColumnVO col, Spinner s) {
    // Columns without listValues leave the spinner's adapter as it was. The dropdown rows use the
    // one-line layout.
    if (col.listValues == null) return;
    ArrayAdapter<String> list = new ArrayAdapter<String>(
        getActivity(), android.R.layout.simple_spinner_item, col.listValues);
    list.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
    s.setAdapter(list);
  }

  private boolean validation() {
    // Errors from an earlier run are cleared first, so only the column failing now stays marked.
    // Columns are checked in list order and checking stops at the first failure.
    setErrorToNull();
    for (int i = 0; i < AppConfig.excelCols.size(); i++) {
      ColumnVO col = AppConfig.excelCols.get(i);
      if (validateColumn(col, i) == false) return false;
    }
    return true;
  }
  
  private void setErrorToNull() {
    for (int i = 0; i < AppConfig.excelCols.size(); i++) {
      ColumnVO col = AppConfig.excelCols.get(i);
      String data_type = col.getData_type();
      if (col.getData_type().equals(getResources().getString(R.string.db_type_date)) ||
          col.getData_type().equals(getResources().getString(R.string.db_type_date_now)) ||
          col.getData_type().equals(getResources().getString(R.string.db_type_hour)) ||
          col.getData_type().equals(getResources().getString(R.string.db_type_hour_now)) ||
          col.getData_type().equals(getResources().getString(R.string.db_type_longitude)) ||
          col.getData_type().equals(getResources().getString(R.string.db_type_latitude)) ||
          col.getData_type().equals(getResources().getString(R.string.db_type_excellist)) ) {
        // Form views are looked up by id equal to their column index in AppConfig.excelCols. Each
        // view must also be the widget type cast here for its data type. Picker-backed types keep
        // their value as the Button's text.
        Button v = (Button)root.findViewById(i);
        v.setError(null);
        
      } else if (data_type.equals(getResources().getString(R.string.db_type_list))) {
        // The selected view may be null or not a TextView; either exception is ignored.
        Spinner spinnerView = (Spinner)root.findViewById(i);
        try {
          TextView v = (TextView)spinnerView.getSelectedView();
          v.setError(null);
        } catch (Exception e) {}
        
      } else {
        if (data_type.equals(getResources().getString(R.string.db_type_checkbox))) {
          CheckBox v = (CheckBox)root.findViewById(i);
          v.setError(null);
        } else if (data_type.equals(getResources().getString(R.string.db_type_5stars))) {
          RatingBar v = (RatingBar)root.findViewById(i);
        } else {
          EditText v = (EditText)root.findViewById(i);
          v.setError(null);
        }
      }
    }
  }
  
  /**
   * Reports only the first failure per call: it marks the view and returns false. A null data type
   * always fails. Formula columns always pass because they take no input.
   */
  private boolean validateColumn(ColumnVO col, int position) {
    String data_type = col.getData_type();
    // A null "needed" flag counts as optional.
    Boolean needed = (col.getNeeded()==null)?false:col.getNeeded();
    
    if (data_type == null) {
      return false;
    }
    if (col.getData_type().equals(getResources().getString(R.string.db_type_formula))) {
      return true;
    }
    
    //--- mandatory ---
    if (needed) {
      if (col.getData_type().equals(getResources().getString(R.string.db_type_date)) ||
          col.getData_type().equals(getResources().getString(R.string.db_type_date_now)) ||
          col.getData_type().equals(getResources().getString(R.string.db_type_hour)) ||
          col.getData_type().equals(getResources().getString(R.string.db_type_hour_now)) ||
          col.getData_type().equals(getResources().getString(R.string.db_type_longitude)) ||
          col.getData_type().equals(getResources().getString(R.string.db_type_latitude)) ||
          col.getData_type().equals(getResources().getString(R.string.db_type_excellist)) ) {
        Button v = (Button)root.findViewById(position);
        String s = v.getText().toString();
        if ((s == null) || (s.trim().equals(""))) {
          v.setError(getResources().getString(R.string.validation_required));
          try {
            focusOnView(formContainer, v);
          } catch (Exception e) {}
          return false;
        }
        
      } else if (data_type.equals(getResources().getString(R.string.db_type_list))) {
        Spinner spinnerView = (Spinner)root.findViewById(position);
        // No selected view (an empty list) skips the check, so the column passes as filled.
        TextView v = (TextView)spinnerView.getSelectedView();
        boolean empty = false;
        try {
          if (v != null) {
            String s = v.getText().toString();
            if ((s == null) || (s.trim().equals(""))) {
              v.setError(getResources().getString(R.string.validation_required));
              empty = true;
            }
          }
        } catch (Exception e) {}
        if (empty) {
          try {
            v.requestFocus();
          } catch (Exception e) {}
          try {
            focusOnView(formContainer, v);
          } catch (Exception e) {}
          return false;
        }
        
      } else {
        
        // Checkboxes and 5-star ratings always hold a value, so "required" is met by them.
        if (data_type.equals(getResources().getString(R.string.db_type_checkbox))) {
          ;
        } else if (data_type.equals(getResources().getString(R.string.db_type_5stars))) {
          ;
        } else {
          EditText v = (EditText)root.findViewById(position);
          String s = v.getText().toString();
          if ((s == null) || (s.trim().equals(""))) {
            v.setError(getResources().getString(R.string.validation_required));
            try {
              v.requestFocus();
            } catch (Exception e) {}
            try {
              focusOnView(formContainer, v);
            } catch (Exception e) {}
            return false;
          }
        }
        
        
      }
    }
    
    //--- data_type ---
    if (data_type.equals(getResources().getString(R.string.db_type_number)) ||
        data_type.equals(getResources().getString(R.string.db_type_autoincrement)) ||
        data_type.equals(getResources().getString(R.string.db_type_autodecrement)) ) {
      EditText v = (EditText)root.findViewById(position);
      String s = v.getText().toString();
      if (!(isNumberComma(s) || isNumberPoint(s))) {
        v.setError(getResources().getString(R.string.validation_notnumer_2));
        try {
          v.requestFocus();
        } catch (Exception e) {}
        return false;
      }
    }
    // Dates are checked only when filled; blank passes here.
    if (data_type.equals(getResources().getString(R.string.db_type_date)) ||
        col.getData_type().equals(getResources().getString(R.string.db_type_date_now))) {
      Button v = (Button)root.findViewById(position);
      String s = v.getText().toString();
      if ((s != null) && (!(s.trim().equals("")))) {
        if (!isDate(s)) {
          v.setError(getResources().getString(R.string.validation_default_type_date));
          try {
            focusOnView(formContainer, v);
          } catch (Exception e) {}
          return false;
        }
      }
    }
    // Times are checked only when filled; blank passes here.
    if (data_type.equals(getResources().getString(R.string.db_type_hour)) ||
        col.getData_type().equals(getResources().getString(R.string.db_type_hour_now))) {
      Button v = (Button)root.findViewById(position);
      String s = v.getText().toString();
      if ((s != null) && (!(s.trim().equals("")))) {
        if (!isTime(s)) {
          v.setError(getResources().getString(R.string.validation_default_type_time));
          try {
            focusOnView(formContainer, v);
          } catch (Exception e) {}
          return false;
        }
      }
    }
      
    return true;
  }
  
  /**
   * Finds the offset on a background thread, then posts the scroll back to the scroll view's
   * thread. Each ancestor's getTop() up to the scroll view is summed to get the view's position
   * inside it. If the scroll view is not an ancestor, getParent() eventually yields null, and the
   * exception is only printed. Example: ancestors sum to 400 and the view spans 10..60, giving
   * 410..460 and a midpoint of 435. With a height of 50, the scroll goes to 385.
   */
  private final void focusOnView(final ScrollView scroll, final View view){
    new Thread(new Runnable() {
      public void run() {            
        try {
          int vTop = 0;
          int vBottom = 0;
          int tot = 0;
          
          // sum the offsets of the parents up to the scroll view
          View v = (View) view.getParent();
          while ( ! ((v).equals(scroll)) ) {
            tot += v.getTop();
            v = (View) v.getParent();
          }
          
          vTop = view.getTop() + tot;
          vBottom = tot + view.getBottom();
          final int topInScrollView = vTop;
          final int bottomInScrollView = vBottom;
          scroll.post(new Runnable() {
            public void run() {
              final int height =  view.getHeight();
              scroll.smoothScrollTo(0, (topInScrollView + bottomInScrollView) / 2 - height);
              view.requestFocus();
            }
          });          
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }).start();
  }
  
  private boolean isTime(String valString) {
    if ((valString == null) || (valString.trim().equals(""))) return true;
    try {
      // 24-hour time with one- or two-digit hours and exactly two-digit minutes. "7:05" and
      // "23:59" match; "24:00" and "7:5" do not.
      Pattern pattern = Pattern.compile("([01]?[0-9]|2[0-3]):[0-5][0-9]");
      Matcher m = pattern.matcher( valString );
      return m.matches();
    } catch (Exception e) {
      return false;
    }
  }
  
  private boolean isDate(String valString) {
    if ((valString == null) || (valString.trim().equals(""))) return true;
    try {
      Calendar c = Calendar.getInstance();
      // Only the leading part of the string has to parse with the configured format. A
      // ParseException or any other error means not a date.
      c.setTime(AppConfig.getDateFormat(getActivity()).parse(valString));
      return true;
    } catch (Exception e) {
      return false;
    }
  }
  
  private boolean isNumberComma(String valString) {
    if ((valString == null) || (valString.equals(""))) return true;
    try {
      // The outer group repeats, so "12,50" and "-3" match, and so does "1-2" ("1" then "-2").
      // Grouping only accepts digits on both sides of a comma, so "1,5,2" fails.
      if (valString.matches("((-|\\+)?[0-9]+(\\,[0-9]+)?)+")) return true;
    } catch (Exception e) {}
    return false;
  }
  
  private boolean isNumberPoint(String valString) {
    if ((valString == null) || (valString.equals(""))) return true;
    try {
      if (valString.matches("((-|\\+)?[0-9]+(\\.[0-9]+)?)+")) return true;
    } catch (Exception e) {}
    return false;
  }
  
  /**
   * Exact match only, with no trimming. A null argument throws.
   */
  private boolean is5starsNumber(String valString) {
    if (valString.equals("0")) return true;
    if (valString.equals("1")) return true;
    if (valString.equals("2")) return true;
    if (valString.equals("3")) return true;
    if (valString.equals("4")) return true;
    if (valString.equals("5")) return true;
    return false;
  }

  private boolean isYesNo(String valString) {
    // Trimmed and case-insensitive comparison against the localized checkbox words.
    if (valString.trim().toUpperCase().equals(getResources().getString(R.string.checkbox_true).toUpperCase())) return true;
    if (valString.trim().toUpperCase().equals(getResources().getString(R.string.checkbox_false).toUpperCase())) return true; 
    return false;
  }
  
  //-- new template file ------------------------------------------------------------------------
  
  private void newItemSaveTemplateAskPassword() {
    
    // A password locks this action only when it is non-blank after trimming and its add-template
    // flag is on. If none lock it, the action runs without asking.
    pwd1Lock = false;
    pwd2Lock = false;
    pwd3Lock = false;
    if (AppConfig.getPwd1(getActivity()) != null) {
      if (!AppConfig.getPwd1(getActivity()).trim().equals("")) {
        if (AppConfig.getPwd1_addtemplatefile(getActivity())) pwd1Lock = true;
      }
    }
    if (AppConfig.getPwd2(getActivity()) != null) {
      if (!AppConfig.getPwd2(getActivity()).trim().equals("")) {
        if (AppConfig.getPwd2_addtemplatefile(getActivity())) pwd2Lock = true;
      }
    }
    if (AppConfig.getPwd3(getActivity()) != null) {
      if (!AppConfig.getPwd3(getActivity()).trim().equals("")) {
        if (AppConfig.getPwd3_addtemplatefile(getActivity())) pwd3Lock = true;
      }
    }
    
    if ( (!pwd1Lock) && (!pwd2Lock) && (!pwd3Lock) ) {
      newItemSaveTemplateAction();
    } else {
      
      String message = getResources().getString(R.string.pwd_dialog_text);
      String title = getResources().getString(R.string.chapter_pwd);
      String ok = getResources().getString(R.string.firsttime_button_ok);
      
      final EditText input = new EditText(getActivity());
      new AlertDialog.Builder(getActivity())
      .setTitle(title)
      .setMessage(message)
      .setView(input)
      .setPositiveButton(ok, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
          
          String value = input.getText().toString();

          if (value == null) {
            toastError(R.string.pwd_dialog_error);
          } else {          
            // One matching locked password is enough. The comparison is exact and case-sensitive
            // against the stored value, untrimmed. The dialog has only an OK button; dismissing it
            // skips the action.
            boolean match = false;
            if (pwd1Lock) {
              if (value.equals(AppConfig.getPwd1(getActivity()))) match = true;
            }
            if (pwd2Lock) {
              if (value.equals(AppConfig.getPwd2(getActivity()))) match = true;
            }
            if (pwd3Lock) {
              if (value.equals(AppConfig.getPwd3(getActivity()))) match = true;
            }
            
            if (match) {
              newItemSaveTemplateAction();
            } else {
              toastError(R.string.pwd_dialog_error);              
            }
          }
        }
      })
      .show();      
    }
  }
  
  private void newItemSaveFileAskPassword() {
    
    pwd1Lock = false;
    pwd2Lock = false;
    pwd3Lock = false;
    if (AppConfig.getPwd1(getActivity()) != null) {
      if (!AppConfig.getPwd1(getActivity()).trim().equals("")) {
        // Same locking rule as the template prompt, keyed on the add-item flags.
        if (AppConfig.getPwd1_additem(getActivity())) pwd1Lock = true;
      }
    }
    if (AppConfig.getPwd2(getActivity()) != null) {
      if (!AppConfig.getPwd2(getActivity()).trim().equals("")) {
        if (AppConfig.getPwd2_additem(getActivity())) pwd2Lock = true;
      }
    }
    if (AppConfig.getPwd3(getActivity()) != null) {
      if (!AppConfig.getPwd3(getActivity()).trim().equals("")) {
        if (AppConfig.getPwd3_additem(getActivity())) pwd3Lock = true;
      }
    }
    
    if ( (!pwd1Lock) && (!pwd2Lock) && (!pwd3Lock) ) {
      newItemSaveFileAction();
    } else {
      
      String message = getResources().getString(R.string.pwd_dialog_text);
      String title = getResources().getString(R.string.chapter_pwd);
      String ok = getResources().getString(R.string.firsttime_button_ok);
      
      final EditText input = new EditText(getActivity());
      new AlertDialog.Builder(getActivity())
      .setTitle(title)
      .setMessage(message)
      .setView(input)
      .setPositiveButton(ok, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
          
          String value = input.getText().toString();

          if (value == null) {
            toastError(R.string.pwd_dialog_error);
          } else {          
            boolean match = false;
            if (pwd1Lock) {
              if (value.equals(AppConfig.getPwd1(getActivity()))) match = true;
            }
            if (pwd2Lock) {
              if (value.equals(AppConfig.getPwd2(getActivity()))) match = true;
            }
            if (pwd3Lock) {
              if (value.equals(AppConfig.getPwd3(getActivity()))) match = true;
            }
            
            if (match) {
              newItemSaveFileAction();
            } else {
              toastError(R.string.pwd_dialog_error);              
            }
          }
        }
      })
      .show();      
    }
  }
  
  private void editItemSaveAskPassword() {
    
    pwd1Lock = false;
    pwd2Lock = false;
    pwd3Lock = false;
    if (AppConfig.getPwd1(getActivity()) != null) {
      if (!AppConfig.getPwd1(getActivity()).trim().equals("")) {
        // Same locking rule, keyed on the edit-item flags.
        if (AppConfig.getPwd1_edititem(getActivity())) pwd1Lock = true;
      }
    }
    if (AppConfig.getPwd2(getActivity()) != null) {
      if (!AppConfig.getPwd2(getActivity()).trim().equals("")) {
        if (AppConfig.getPwd2_edititem(getActivity())) pwd2Lock = true;
      }
    }
    if (AppConfig.getPwd3(getActivity()) != null) {
      if (!AppConfig.getPwd3(getActivity()).trim().equals("")) {
        if (AppConfig.getPwd3_edititem(getActivity())) pwd3Lock = true;
      }
    }
    
    if ( (!pwd1Lock) && (!pwd2Lock) && (!pwd3Lock) ) {
      editItemSaveAction();
    } else {
      
      String message = getResources().getString(R.string.pwd_dialog_text);
      String title = getResources().getString(R.string.chapter_pwd);
      String ok = getResources().getString(R.string.firsttime_button_ok);
      
      final EditText input = new EditText(getActivity());
      new AlertDialog.Builder(getActivity())
      .setTitle(title)
      .setMessage(message)
      .setView(input)
      .setPositiveButton(ok, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
          
          String value = input.getText().toString();

          if (value == null) {
            toastError(R.string.pwd_dialog_error);
          } else {          
            boolean match = false;
            if (pwd1Lock) {
              if (value.equals(AppConfig.getPwd1(getActivity()))) match = true;
            }
            if (pwd2Lock) {
              if (value.equals(AppConfig.getPwd2(getActivity()))) match = true;
            }
            if (pwd3Lock) {
              if (value.equals(AppConfig.getPwd3(getActivity()))) match = true;
            }
            
            if (match) {
              editItemSaveAction();
            } else {
              toastError(R.string.pwd_dialog_error);              
            }
          }
        }
      })
      .show();      
    }
  }
  
  /**
   * Shared by the three password prompts: each one resets and sets them, and its OK handler reads
   * them later. A second prompt opened before the first is confirmed replaces the values the first
   * will see.
   */
  private boolean pwd1Lock = false, pwd2Lock = false, pwd3Lock = false;

  @Override
  public boolean onBackPressed() {
    // Without a built view there is nothing to guard, so back is allowed. Returning false keeps
    // the user here while the progress bar is shown, or while a changed photo is unsaved.
    if (progressBar == null) return true;
    if (progressBar.getVisibility() == View.VISIBLE) return false;
    
    if (fotoChanged) {
      toastError(R.string.error_must_save_item);
      return false;
    }

    // In external-scanner mode the host activity gets result code 10 and this screen is finished
    // before back is reported as handled.
    if (AppConfig.getModoCompatibilidad(getActivity()).equals(getResources().getString(R.string.ExternalScanner))) {
      getActivity().setResult(10);
      finishThis();
    }
    return true;
  }

  @Override
  public void showHelp() {
    // Help is ignored while the progress bar is visible.
    if (progressBar.getVisibility() == View.VISIBLE) return;
    FragmentTransaction ft = getFragmentManager().beginTransaction();
    CustomDialogHelp.newInstance(R.id.content_frame,
            getResources().getString(R.string.help_pet),R.layout.itemform_help)
    .show(ft, "DIALOG_HELP");
  }

  @Override
  public void onDialogDone(String tag, boolean cancelled, CharSequence message) {
    // Deletes only when the delete-photo dialog was confirmed. pendingFileName must be set before
    // that dialog is shown.
    if ((tag.equals("DIALOG_DELETE_PHOTO")) && (cancelled == false)) {
      borrarFicheroAction(pendingFileName);       
    }
  }

  
}
