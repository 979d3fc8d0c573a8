package com.zalnerio.xscanpet.projects;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.zalnerio.tools.dialogs.ToastTools;
import com.zalnerio.tools.storage.BasicStorage;
import com.zalnerio.xscanpet.AppConfig;
import com.zalnerio.xscanpet.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base of the project selectors. The projects of a cloud are the folders of its projects folder
 * (Dropbox /dropboxProjects, Google Drive scanpet/driveProjects). The list shows "Local project"
 * first, then the projects, the active one checked. Tapping a project makes it the active project,
 * with this device as its master or as a client; tapping "Local project" leaves the cloud
 * projects. A long press deletes or renames a project, the menu creates one. The choice is kept in
 * the settings AppConfig reads for the main screen's project row.
 */
public abstract class ProjectsSelectorBase extends AppCompatActivity {

    // AppConfig's projects_cloud values (-1 local) and projects_role values
    static final int CLOUD_GDRIVE = 0;
    static final int CLOUD_DROPBOX = 1;
    private static final int ROLE_MASTER = 1;
    private static final int ROLE_CLIENT = 2;
    private static final int MENU_NEW = 1;

    private final ArrayList<String> projects = new ArrayList<>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ArrayAdapter<String> adapter;
    private ListView list;
    boolean signInTried = false;

    /** CLOUD_GDRIVE or CLOUD_DROPBOX. */
    abstract int getCloud();

    /** true when the cloud is linked (stored credential or account). */
    abstract boolean connect();

    /** Starts the cloud's sign-in; onResume comes back to connect() after it. */
    abstract void signIn();

    // run in the background
    abstract ArrayList<String> listProjects() throws Exception;

    abstract void createProject(String name) throws Exception;

    abstract void renameProject(String name, String newName) throws Exception;

    abstract void deleteProject(String name) throws Exception;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null)
            signInTried = savedInstanceState.getBoolean("signInTried");
        setTitle(R.string.projects_button);
        if (getSupportActionBar() != null)
            getSupportActionBar().setSubtitle(getCloud() == CLOUD_DROPBOX ? R.string.dropbox : R.string.gdrive);
        list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, new ArrayList<String>());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    setActiveProject("", -1, 0);
                    finish();
                } else {
                    chooseRole(projects.get(position - 1));
                }
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (position > 0)
                    projectMenu(projects.get(position - 1));
                return true;
            }
        });
        setContentView(list);
        showProjects(projects);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("signInTried", signInTried);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (connect()) {
            runInCloud(null);
        } else if (!signInTried) {
            signInTried = true;
            signIn();
        } else {
            linkError();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        worker.shutdown();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_NEW, Menu.NONE, R.string.projects_new)
                .setIcon(R.drawable.ic_folder_plus_outline)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_NEW) {
            askName(null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    void linkError() {
        ToastTools.showErrorToast(this, getCloud() == CLOUD_DROPBOX ? R.string.dropbox_link_ko : R.string.gdrive_link_ko);
    }

    private boolean isActive(String name) {
        return getCloud() == CLOUD_DROPBOX ? AppConfig.isActiveProjectCloudTypeDropbox(this) && name.equals(AppConfig.getProjectsActiveProjectName(this))
                : AppConfig.isActiveProjectCloudTypeGDrive(this) && name.equals(AppConfig.getProjectsActiveProjectName(this));
    }

    /** cloud -1 is the local project. */
    private void setActiveProject(String name, int cloud, int role) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
        edit.putString("projects_name", name);
        edit.putInt("projects_cloud", cloud);
        edit.putInt("projects_role", role);
        edit.apply();
    }

    private void showProjects(ArrayList<String> found) {
        if (found != projects) {
            projects.clear();
            projects.addAll(found);
        }
        Collections.sort(projects);
        adapter.clear();
        adapter.add(getString(R.string.projects_local_project));
        adapter.addAll(projects);
        list.setItemChecked(0, AppConfig.isActiveProjectLocalProject(this));
        for (int i = 0; i < projects.size(); i++)
            if (isActive(projects.get(i)))
                list.setItemChecked(i + 1, true);
    }

    /** Runs the job (null: none) in the background, then lists the projects again. */
    private void runInCloud(final Job job) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                ArrayList<String> found = null;
                try {
                    if (job != null)
                        job.run();
                    found = listProjects();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final ArrayList<String> result = found;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing())
                            return;
                        if (result == null)
                            linkError();
                        else
                            showProjects(result);
                    }
                });
            }
        });
    }

    interface Job {
        void run() throws Exception;
    }

    private void chooseRole(final String name) {
        CharSequence[] roles = { getString(R.string.projects_role_master), getString(R.string.projects_role_client) };
        new AlertDialog.Builder(this)
                .setTitle(name)
                .setItems(roles, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setActiveProject(name, getCloud(), which == 0 ? ROLE_MASTER : ROLE_CLIENT);
                        finish();
                    }
                })
                .show();
    }

    private void projectMenu(final String name) {
        new AlertDialog.Builder(this)
                .setTitle(name)
                .setItems(R.array.cloud_file_opc_menu, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0)
                            confirmDelete(name);
                        else
                            askName(name);
                    }
                })
                .show();
    }

    private void confirmDelete(final String name) {
        new AlertDialog.Builder(this)
                .setTitle(name)
                .setIcon(R.drawable.ic_delete)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (isActive(name))
                            setActiveProject("", -1, 0);
                        runInCloud(new Job() {
                            @Override
                            public void run() throws Exception {
                                deleteProject(name);
                            }
                        });
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** The name of a new project (oldName null) or the new name of a project. */
    private void askName(final String oldName) {
        final EditText input = new EditText(this);
        input.setSingleLine();
        if (oldName != null)
            input.setText(oldName);
        new AlertDialog.Builder(this)
                .setTitle(oldName == null ? R.string.projects_new : R.string.rename_file_title)
                .setView(input)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final String name = input.getText().toString().trim();
                        if (name.equals("") || !BasicStorage.isValidFileName(name) || projects.contains(name)) {
                            ToastTools.showErrorToast(ProjectsSelectorBase.this, R.string.error_invalid_filename);
                        } else if (oldName == null) {
                            runInCloud(new Job() {
                                @Override
                                public void run() throws Exception {
                                    createProject(name);
                                }
                            });
                        } else {
                            final boolean active = isActive(oldName);
                            runInCloud(new Job() {
                                @Override
                                public void run() throws Exception {
                                    renameProject(oldName, name);
                                    if (active)
                                        PreferenceManager.getDefaultSharedPreferences(ProjectsSelectorBase.this).edit()
                                                .putString("projects_name", name).apply();
                                }
                            });
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
