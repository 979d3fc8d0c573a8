package com.zalnerio.xscanpet;

import android.app.DatePickerDialog;
import android.app.FragmentTransaction;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.ParcelFileDescriptor;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import com.zalnerio.tools.dialogs.CustomDialogMessage2Buttons;
import com.zalnerio.tools.dialogs.OnDialogDoneListener;
import com.zalnerio.tools.storage.ASFFileHelper;
import com.zalnerio.tools.storage.ExternalStoragePublicData;
import com.zalnerio.xscanpet.asyncFragments.AsyncSaveFileFragmentBase;
import com.zalnerio.xscanpet.asyncFragments.RotatePhotoAsync;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

public class ItemFormFragment extends MenuOptionFragment implements OnDialogDoneListener, AsyncSaveFileFragmentBase.SaveExcelFileCallbacks {
	
	DatePickerDialog datepicker;
    TimePickerDialog timepicker;
    
	private boolean p_isDraw;
	private String p_pfile;
	private ImageView p_myImage;
	
	private RotatePhotoAsync rotatePhotoAsyncFragment;
	ImageView imageView;
	EditText imageEditText;
	int imageId;
	boolean fotoChanged; 
	
	private String fileName;
	View root;
	String pendingFileName;
	
	
    DatePickerDialog.OnDateSetListener mDateSetListener;

    TimePickerDialog.OnTimeSetListener mTimeSetListener;
    
      
    /**
     * Pre-fills the picker from the button's text, parsed with the app's date format. If parsing
     * fails the calendar keeps today's date.
     */
    private void showDateDialog(int id) {
        // Use the current date as the default date in the picker
    	Calendar cal = java.util.Calendar.getInstance();
    	try{
    		String dateString = ((Button)(root.findViewById(id))).getText().toString();
            cal.setTime(AppConfig.getDateFormat(getActivity()).parse(dateString));
    	}catch (Exception e){
    	}
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int month = cal.get(Calendar.MONTH);
        int year = cal.get(Calendar.YEAR);
        // Raises a year below 1000 into the 2000s, so a two-digit year parsed as 24 becomes 2024.
        if (year<1000) {year=year+2000;}

        // Create a new instance of DatePickerDialog and show it
        try{
        	datepicker = new DatePickerDialog(getActivity(), mDateSetListener, year, month, day);
        	datepicker.show();
        }catch (Exception e){
        	toastError(R.string.validation_default_type_date);
        }
    }
    
	/**
	 * Reads the button's text three ways in turn: the locale's time format, then a plain "H:M"
	 * split, then the current time. For example, "14:05" gives 14 and 5, while "7:30:00" has three
	 * parts and falls back to now.
	 */
	private void showTimeDialog(int id) {
        // Use the current time as the default time in the picker
    	Calendar cal = java.util.Calendar.getInstance();
    	int hourOfDay, minute;
    	String string = ((Button)(root.findViewById(id))).getText().toString();
    	try{
            cal.setTime(DateFormat.getTimeFormat(getActivity()).parse(string));
    		hourOfDay = cal.get(Calendar.HOUR_OF_DAY);
            minute = cal.get(Calendar.MINUTE);
    	}catch (Exception e){
    		try{
    			String[] parametros=string.split(":");
    			if (parametros.length!=2) throw new Exception();
	            hourOfDay = new Integer(parametros[0]);
	            minute    = new Integer(parametros[1]);
    		}catch(Exception e1){
    			hourOfDay = cal.get(Calendar.HOUR_OF_DAY);
    			minute = cal.get(Calendar.MINUTE);
    		}
    	}
        // Create a new instance of TimePickerDialog and show it
        try{
        	timepicker = new TimePickerDialog(getActivity(), mTimeSetListener, hourOfDay, minute, DateFormat.is24HourFormat(getActivity()));
        	timepicker.show();
        }catch (Exception e){
        	toastError(R.string.validation_default_type_date);
        }
    }

    /**
     * Zero-pads to at least two digits, so 7 becomes "07" and 12 stays "12".
     */
    private static String pad(int c) {
        return (c >= 10)? String.valueOf(c) : '0' + String.valueOf(c);
    }
    
    /**
     * Converts a dp value to pixels for the current screen density.
     * @param dp The dp value to convert.
     * @return The pixel value of the dp value.
     */
    private int dp2pixels(int dp) {
        float scale = getActivity().getResources().getDisplayMetrics().density;
        // The added 0.5 rounds to the nearest pixel, so 3dp at density 1.5 gives 4.5 + 0.5 = 5.
        return (int)(dp*scale + 0.5f);
    }

    private void rotatePhoto(Context context, String pfile, ImageView image, boolean isDraw){
    	if (ASFFileHelper.mustUseASF()){
    		rotatePhotoASF(context,pfile, image, isDraw);	
    	}else{
    		rotatePhotoFile(pfile, image, isDraw);
    	}
    }
    
    private void rotatePhotoASF(final Context context, String pfile, ImageView image, boolean isDraw){
    	try{
			// Records the last rotation request in fields before handing the work to the async
			// fragment.
			p_myImage=image;
			p_pfile=pfile;
			p_isDraw=isDraw;
			rotatePhotoAsyncFragment.doAction(context, pfile, image, isDraw, fileName);
    	}catch (Exception e){
    		e.printStackTrace();
   		}
    }

    /**
     * Rotates a photo by rewriting only its EXIF orientation tag, leaving the pixels untouched.
     */
    private void rotatePhotoFile(String pfile, ImageView image, boolean isDraw){

		String folder="scanpet/PHOTOS_"+fileName;
		// Falls back to the template's photo folder only when neither the photo nor its thumbnail
		// exists in this form's folder.
		if(AppConfig.getSearchPhotoInTemplate(getActivity())){
			File foto=ExternalStoragePublicData.getFile(folder,pfile);
			File foto2=ExternalStoragePublicData.getFile(folder,"thumb_"+pfile);
			if ((foto==null || !foto.exists()) &&
				(foto2==null || !foto2.exists())){
				folder="scanpet/PHOTOS_"+AppConfig.getFichPlantilla(getActivity());
			}
		}
		int orientation = 0;
    	try{
        	try{
               ExifInterface exif = new ExifInterface(ExternalStoragePublicData.getFileName(folder, pfile));
               orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
               // Treats a tag of 0 like normal, so a photo without orientation data still gets
               // turned.
               if (orientation==0) orientation=1;
    		   // Steps the tag one quarter turn clockwise: normal, then 90, then 180, then 270,
    		   // then back to normal. Mirrored values match no branch and are written back
    		   // unchanged.
    		   if (orientation ==ExifInterface.ORIENTATION_NORMAL){
    			    orientation=ExifInterface.ORIENTATION_ROTATE_90;
    	       }else if (orientation ==	ExifInterface.ORIENTATION_ROTATE_90){
    	    	   orientation=ExifInterface.ORIENTATION_ROTATE_180;
    	       }else if (orientation ==ExifInterface.ORIENTATION_ROTATE_180){
    	    	   orientation=ExifInterface.ORIENTATION_ROTATE_270;
    	       }else if (orientation ==ExifInterface.ORIENTATION_ROTATE_270){
    	    	   orientation=ExifInterface.ORIENTATION_NORMAL;
    	       }
    		   exif.setAttribute(ExifInterface.TAG_ORIENTATION,""+orientation);
    		   exif.saveAttributes();
        	}catch (IOException e1){
    			e1.printStackTrace();
    		}
        	// Gives the thumbnail the same tag as the photo. A missing thumbnail is ignored. If
        	// reading the photo failed, the tag is still 0.
        	try {
    		   ExifInterface exif2 = new ExifInterface(ExternalStoragePublicData.getFileName(folder, "thumb_"+pfile));
			   exif2.setAttribute(ExifInterface.TAG_ORIENTATION,""+orientation);
			   exif2.saveAttributes();
			}catch (IOException e2){} 
        	loadImage(image, pfile, true, isDraw);
    	}catch (Exception e){
    		e.printStackTrace();
   		}
    }

    

    /**
     * Unlike photos, drawings are rotated in their pixels and the file is rewritten.
     */
    private void rotateDrawing(String pfileName, ImageView image, boolean isDraw){
    	if (ASFFileHelper.mustUseASF()){
    		rotateDrawingASF(pfileName, image, isDraw);	
    	}else{
    		rotateDrawingFile(pfileName, image, isDraw);
    	}
    }
    
	private void rotateDrawingASF(String pfileName, ImageView image, boolean isDraw){
    	try{
        	Context context=getActivity().getApplicationContext();
    		String folder="PHOTOS_"+fileName;
    		ASFFileHelper.ASFFile photoDir = ASFFileHelper.findFile(context, ASFFileHelper.getScanpetFolder(context), folder); 
			if (AppConfig.getSearchPhotoInTemplate(getActivity())){
				if (ASFFileHelper.getUri(ASFFileHelper.findFile(context, ASFFileHelper.getUri(photoDir), pfileName))==null){
					folder="PHOTOS_"+AppConfig.getFichPlantilla(getActivity());	
					photoDir = ASFFileHelper.findFile(context, ASFFileHelper.getScanpetFolder(context), folder);
				}
			}		
    		ASFFileHelper.ASFFile fich = ASFFileHelper.findFile(context, ASFFileHelper.getUri(photoDir), pfileName);
    		if (ASFFileHelper.getUri(fich)==null)return;

    		// The decode consumes this stream, so the EXIF data is read through a second stream
    		// opened on the same file.
    		InputStream inputStreamPhoto=context.getContentResolver().openInputStream(ASFFileHelper.getUri(fich)); 
    		Bitmap imagePhoto  = BitmapFactory.decodeStream(inputStreamPhoto);
	        try{
	        	inputStreamPhoto.close();
	        }catch (IOException e1){
	   			e1.printStackTrace();
	   		}
        	InputStream inputStreamInfo =context.getContentResolver().openInputStream(ASFFileHelper.getUri(fich)); 
	        ExifInterface exif = new ExifInterface(inputStreamInfo);
	        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
	        if (orientation==0) orientation=1;
	        int rotate = 0;
	        if (orientation==ExifInterface.ORIENTATION_ROTATE_180){
	        	rotate=180;
	        }else if (orientation==ExifInterface.ORIENTATION_ROTATE_90){
	        	rotate=90;
	        }else if (orientation==ExifInterface.ORIENTATION_ROTATE_270){
	        	rotate=270;
	        }
	        try{
	        	inputStreamInfo.close();
	        }catch (IOException e1){
	        	e1.printStackTrace();
	        }
	        // First applies the rotation the EXIF tag asks for, so the pixels are upright. Only
	        // then does the extra 90 degrees turn the drawing.
	        if (rotate!=0){
	        	Matrix m = new Matrix();
	        	m.postRotate(rotate);
	        	imagePhoto = Bitmap.createBitmap(imagePhoto, 0, 0, imagePhoto.getWidth(), imagePhoto.getHeight(), m, true);
	        }
	        Matrix m = new Matrix();
	        m.postRotate(90);
	       	imagePhoto = Bitmap.createBitmap(imagePhoto, 0, 0, imagePhoto.getWidth(), imagePhoto.getHeight(), m, true);
		    try{		    
		        // The "rwt" mode truncates the file, so a shorter PNG leaves no old bytes behind.
		        ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(ASFFileHelper.getUri(fich), "rwt");
		    	FileOutputStream fos = new FileOutputStream(pfd.getFileDescriptor());
				BufferedOutputStream bos = new BufferedOutputStream(fos);
				// The file is rewritten as PNG without the EXIF tag, so its orientation now lives
				// only in the pixels. PNG is lossless and ignores the quality value.
				imagePhoto.compress(Bitmap.CompressFormat.PNG, 50, bos);
				bos.flush();
				bos.close();
				try{
					fos.close();
				}catch (Exception e1){			
				} 
				pfd.close();
		    }catch (Exception e){			
			} 	           
		    loadImage(image, pfileName, true, isDraw);
	   	}catch (Exception e){
		   	e.printStackTrace();
		}
    }    

    /**
     * Returns without any message if storage is unavailable or read-only, or if the drawing is in
     * neither folder.
     */
    private void rotateDrawingFile(String pfileName, ImageView image, boolean isDraw){
    	if (!ExternalStoragePublicData.isExternalStorageAvailable() || 
    		 ExternalStoragePublicData.isExternalStorageReadOnly())
    	     return;
    	try{
    		String folder="scanpet/PHOTOS_"+fileName;
			if (AppConfig.getSearchPhotoInTemplate(getActivity()) && 
				!ExternalStoragePublicData.fileExists(folder, pfileName)){
				folder = "scanpet/PHOTOS_"+AppConfig.getFichPlantilla(getActivity());
			} 
			if (!ExternalStoragePublicData.fileExists(folder, pfileName)) return;

			Bitmap imagePhoto=BitmapFactory.decodeFile(ExternalStoragePublicData.getFile(folder, pfileName).getAbsolutePath());
	        ExifInterface exif = new ExifInterface(ExternalStoragePublicData.getFileName(folder, pfileName));
	        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
	        if (orientation==0) orientation=1;
	        int rotate = 0;
	        if (orientation==ExifInterface.ORIENTATION_ROTATE_180){
	        	rotate=180;
	        }else if (orientation==ExifInterface.ORIENTATION_ROTATE_90){
	        	rotate=90;
	        }else if (orientation==ExifInterface.ORIENTATION_ROTATE_270){
	        	rotate=270;
	        }
            if (rotate!=0){
		           Matrix m = new Matrix();
		           m.postRotate(rotate);
		           imagePhoto = Bitmap.createBitmap(imagePhoto, 0, 0, imagePhoto.getWidth(), imagePhoto.getHeight(), m, true);
            }
            Matrix m = new Matrix();
            m.postRotate(90);
           	imagePhoto = Bitmap.createBitmap(imagePhoto, 0, 0, imagePhoto.getWidth(), imagePhoto.getHeight(), m, true);
		    try{
		    	// Overwrites the drawing under its original name.
		    	FileOutputStream fos = new FileOutputStream(ExternalStoragePublicData.getFileName(folder, pfileName));
				BufferedOutputStream bos = new BufferedOutputStream(fos);
				imagePhoto.compress(Bitmap.CompressFormat.PNG, 50, bos);
				bos.flush();
				bos.close();
		    }catch (Exception e){
			}
			loadImage(image, pfileName, true, isDraw);
	   	}catch (Exception e){
		   	e.printStackTrace();
		}
    }
    

    private void borrarFicherosFoto(String fileName){
    	// Stores the name for when the dialog is answered. No file is deleted here.
    	pendingFileName=fileName;
        FragmentTransaction ft = getFragmentManager().beginTransaction();
    	// Create and show the dialog.
        Resources res = getResources();
        String message=String.format(res.getString(R.string.delete_file), fileName);
    	CustomDialogMessage2Buttons dialogoBorrarFotos = CustomDialogMessage2Buttons.newInstance(R.id.content_frame,
				R.drawable.dialogbox_shape_rect_material_orange,
				R.drawable.ic_action_warning,
				String.format(res.getString(R.string.delete_file_title), fileName),
				message,
    			R.drawable.dialogbox_shape_circle_material_green,
				R.drawable.ic_delete,
				R.anim.dialogbox_zoom_blink,
				null,
				R.drawable.dialogbox_shape_circle_material_red,
	    		R.drawable.ic_action_cancel,
				0,
				null);
				dialogoBorrarFotos.show(ft, "DIALOG_DELETE_PHOTO");		    		   
    }
    
    private void borrarFicheroAction(String fileName){
    	// A null name returns before the field reset below, so the current image state is kept.
    	if (fileName==null) return;
    	try{
	    	imageView.setVisibility(View.GONE);
			imageEditText.setText("");
			// The row value is indexed by the text field's view id and cleared along with the
			// view.
			AppConfig.rowData.set(imageEditText.getId(),"");
			deleteImageFile(fileName); 	
    	}catch (Exception e){  		    		
    	}
    	// Runs even if the block above threw, so the form always forgets this image and is marked
    	// as changed.
    	imageView=null;
    	imageEditText=null;
    	imageId=-1;
		fotoChanged=true;
    }
    

    /**
     * The parameter is the photo's name. The field this.fileName selects the PHOTOS_ folder.
     */
    public boolean deleteImageFile(String fileName) {
    	if (ASFFileHelper.mustUseASF()){
    		return 	deleteImagASFFile(fileName);	
    	}else{
    		return 	deleteImageOldFile(fileName);
    	}
    }
    
    public boolean deleteImagASFFile(String fileName) {
     	Context context = getActivity().getApplicationContext();
		// Creates the folder if it is missing, so an absent folder is not an error. A blank name
		// returns true without deleting anything.
		String folder= "PHOTOS_"+this.fileName;
     	ASFFileHelper.ASFFile photo;
		try{
			photo     = ASFFileHelper.createFolder(context, ASFFileHelper.getScanpetFolder(context),folder);
		}catch(Exception e){
			toastErrorShort(R.string.error_nodirectory);
        	return false;
		}
		
    	// Removes both the photo and its "thumb_" copy. Each failure is ignored, so the method
    	// still returns true.
    	if (fileName!=null && ! fileName.trim().equals("")){
     		try{
     			ASFFileHelper.deleteFile(context, ASFFileHelper.getUri(photo), fileName);
     		}catch (Exception e){}
     		try{
     			ASFFileHelper.deleteFile(context, ASFFileHelper.getUri(photo), "thumb_"+fileName);
     		}catch (Exception e){}
   	    }    
    	return true;
    }

	public boolean deleteImageOldFile(String fileName) {
		//Comprobamos que se pueda leer
    	String folder="scanpet/PHOTOS_"+this.fileName;
    	// Deleting needs writable storage, so a read-only or missing volume returns false.
    	if (!ExternalStoragePublicData.isExternalStorageAvailable() || 
    		ExternalStoragePublicData.isExternalStorageReadOnly()){
    		toastError(R.string.error_delete_photo);
        	return false;
    	}
		try{
			ExternalStoragePublicData.createDirectory(folder);
		}catch(Exception e){
			toastErrorShort(R.string.error_nodirectory);
        	return false;
		}
    	if (fileName!=null && ! fileName.trim().equals("")){
     		try{
     			ExternalStoragePublicData.deleteFile(folder, fileName);
     		}catch (Exception e){}
     		try{
     			ExternalStoragePublicData.deleteFile(folder, "thumb_"+fileName);
     		}catch (Exception e){}
   	    }    
    	return true;
    }

    
	/**
	 * Removes only the named file. The "thumb_" copy is left in place, unlike deleteImageFile.
	 */
	public boolean deletePhotoFile(String fileName) {
		if (ASFFileHelper.mustUseASF()){
			return deletePhotoASFFile(fileName);
    	}else{
    		return deletePhotoOldFile(fileName);
    	}
	}
		
	public boolean deletePhotoASFFile(String fileName) {
     	String folder="PHOTOS_"+this.fileName;
		Context context = getActivity().getApplicationContext();
     	ASFFileHelper.ASFFile photo;
		try{
			 photo     = ASFFileHelper.createFolder(context, ASFFileHelper.getScanpetFolder(context),folder);
		}catch(Exception e){
			toastErrorShort(R.string.error_nodirectory);
        	return false;
		}
    	if (fileName!=null && ! fileName.trim().equals("")){
     		try{
     			ASFFileHelper.deleteFile(context, ASFFileHelper.getUri(photo), fileName);
     		}catch (Exception e){}
   	    }    
    	return true;
    }

	public boolean deletePhotoOldFile(String fileName) {
		//Comprobamos que se pueda leer
    	String folder="scanpet/PHOTOS_"+this.fileName;
    	if (!ExternalStoragePublicData.isExternalStorageAvailable() || 
    		ExternalStoragePublicData.isExternalStorageReadOnly()){
    		toastError(R.string.error_delete_photo);
        	return false;
    	}
		try{
			ExternalStoragePublicData.createDirectory(folder);
		}catch(Exception e){
			toastErrorShort(R.string.error_nodirectory);
        	return false;
		}
    	if (fileName!=null && ! fileName.trim().equals("")){
     		try{
     			ExternalStoragePublicData.deleteFile(folder, fileName);
     		}catch (Exception e){}
   	    }    
    	return true;
    }
    
    /**
     * Chooses the storage-access path or the plain-file path, the same way as the rotate and
     * delete methods.
     */
    private boolean loadImage(ImageView image, String name, boolean reload, boolean isDraw) {
    	if (ASFFileHelper.mustUseASF()){
			return loadImageASF(image, name,reload,isDraw);
    	}else{
    		return loadImageFile(image, name,reload,isDraw);
    	}
    }
	

}
