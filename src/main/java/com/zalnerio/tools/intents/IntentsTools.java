/*
 * Opens files in other apps and shares content by email, all through static helpers that build
 * implicit intents. The email helpers fill an ACTION_SEND or ACTION_SEND_MULTIPLE intent with
 * whichever arguments are non-null and wrap it in a chooser. The edit helpers build an ACTION_VIEW
 * intent through getDefaultViewIntent, grant read access to the URI and start it. When no app can
 * open the file, they show the err_file_noeditapp toast instead.
 */
package com.zalnerio.tools.intents;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.zalnerio.scanpet.R;
import com.zalnerio.tools.storage.ASFFileHelper;
import com.zalnerio.tools.storage.BasicStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class IntentsTools {

    public static void sendEmail(Context activity, String[] to, String subject, String text, String uriPath, String chooserTitle, String mime) {
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

        if(mime != null)
            emailIntent.setType(mime);
        if(to != null) // to
            emailIntent.putExtra(Intent.EXTRA_EMAIL, to);
        if(subject != null) // subject
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if(text != null) // content
            emailIntent.putExtra(Intent.EXTRA_TEXT, text);
        if(uriPath != null) // uri
            emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + uriPath));

        activity.startActivity(Intent.createChooser(emailIntent, chooserTitle == null ? "Email" : chooserTitle));
    }
    /**
     * Same intent as sendEmail, but the chooser carries FLAG_ACTIVITY_NEW_TASK so it can be
     * started from a Context that is not an Activity. setFlags replaces any flags the chooser
     * already had.
     */
    public static void sendEmailFromAsync(Context activity, String[] to, String subject, String text, String uriPath, String chooserTitle, String mime) {
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

        if(mime != null)
            emailIntent.setType(mime);
        if(to != null) // to
            emailIntent.putExtra(Intent.EXTRA_EMAIL, to);
        if(subject != null) // subject
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if(text != null) // content
            emailIntent.putExtra(Intent.EXTRA_TEXT, text);
        if(uriPath != null) // uri
            emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + uriPath));

        final Intent chooserIntent = Intent.createChooser(emailIntent, chooserTitle == null ? "Email" : chooserTitle);
        chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(chooserIntent);
    }

    /**
     * Uses ACTION_SEND_MULTIPLE, so EXTRA_STREAM holds the whole list of URIs as given, with no
     * path-to-URI conversion.
     */
    public static void sendEmail(Context activity, String[] to, String subject, String text, ArrayList<Uri> uris, String chooserTitle, String mime) {
        final Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);

        if(mime != null)
            emailIntent.setType(mime);
        if(to != null) // to
            emailIntent.putExtra(Intent.EXTRA_EMAIL, to);
        if(subject != null) // subject
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if(text != null) // content
            emailIntent.putExtra(Intent.EXTRA_TEXT, text);
        if(uris != null) // uri
            emailIntent.putExtra(Intent.EXTRA_STREAM, uris);

        activity.startActivity(Intent.createChooser(emailIntent, chooserTitle == null ? "Email" : chooserTitle));
    }
    /**
     * Multi-attachment version of sendEmailFromAsync; the NEW_TASK flag on the chooser lets a
     * non-Activity context launch it.
     */
    public static void sendEmailFromAsync(Context activity, String[] to, String subject, String text, ArrayList<Uri> uris, String chooserTitle, String mime) {
        final Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);

        if(mime != null)
            emailIntent.setType(mime);
        if(to != null) // to
            emailIntent.putExtra(Intent.EXTRA_EMAIL, to);
        if(subject != null) // subject
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if(text != null) // content
            emailIntent.putExtra(Intent.EXTRA_TEXT, text);
        if(uris != null) // uri
            emailIntent.putExtra(Intent.EXTRA_STREAM, uris);

        final Intent chooserIntent = Intent.createChooser(emailIntent, chooserTitle == null ? "Email" : chooserTitle);
        chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(chooserIntent);
    }

    /**
     * Opens the path with a fixed Excel MIME type, whatever the file's extension. Unlike editFile,
     * there is no resolution check beforehand: a missing handler is caught only as
     * ActivityNotFoundException.
     */
    public static void editExcel(Context ctx, String path)
    {
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
        Uri uri = Uri.parse("file://" + path);
        intent.setDataAndType(uri, "application/vnd.ms-excel");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        try {
            ctx.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(ctx, ctx.getResources().getString(R.string.err_file_noeditapp), Toast.LENGTH_LONG).show();
        }
    }
    public static void editFile(Context ctx, String filePath){
        // FileProvider maps the file to a content URI whose authority is the package name plus
        // ".fileProviders.GenericFileProvider". That authority must match a provider declared by
        // the app, and the file must lie under one of its configured paths, or getUriForFile
        // throws.
        Intent newIntent = getDefaultViewIntent(ctx, FileProvider.getUriForFile(ctx.getApplicationContext(), ctx.getApplicationContext().getPackageName()+".fileProviders.GenericFileProvider", new File(filePath)));
        if (newIntent == null) { // no app on the device can view this file
            Toast.makeText(ctx, ctx.getResources().getString(R.string.err_file_noeditapp), Toast.LENGTH_LONG).show();
            return;
        }
        // Lets the receiving app read the content URI without holding storage permission itself.
        newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The startActivity failure path shows the same toast as the null check above.
        try {
            ctx.startActivity(newIntent);
        } catch (android.content.ActivityNotFoundException e) {
            Toast.makeText(ctx, ctx.getResources().getString(R.string.err_file_noeditapp), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Same flow as the path version, but the caller supplies the URI directly.
     */
    public static void editFile(Context ctx, Uri fileUri){
        Intent newIntent;
        try {
            newIntent = getDefaultViewIntent(ctx, fileUri);
            if (newIntent == null) { // no app on the device can view this file
                Toast.makeText(ctx, ctx.getResources().getString(R.string.err_file_noeditapp), Toast.LENGTH_LONG).show();
                return;
            }
            newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            ctx.startActivity(newIntent);
        } catch (android.content.ActivityNotFoundException e) {
            Toast.makeText(ctx, ctx.getResources().getString(R.string.err_file_noeditapp), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * The ASFFile already carries its URI and MIME type. Its intent is never null, so a missing
     * viewer shows up only as the ActivityNotFoundException caught below.
     */
    public static void editFile(Context ctx, ASFFileHelper.ASFFile file){
        Intent newIntent;
        try {
            newIntent = getDefaultViewIntent(ctx, file);
            newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            ctx.startActivity(newIntent);
        } catch (android.content.ActivityNotFoundException e) {
            Toast.makeText(ctx, ctx.getResources().getString(R.string.err_file_noeditapp), Toast.LENGTH_LONG).show();
        }
    }


    // Returns a view intent for the uri, or null when no activity can handle it
    private static Intent getDefaultViewIntent(final Context context, final Uri intentUri) {

        // The intent is resolved before it is returned, so callers can check for null instead of
        // relying on the exception.
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(intentUri, BasicStorage.getMimeType(new File(intentUri.getPath()).getName()));
        // MATCH_DEFAULT_ONLY keeps only activities declaring CATEGORY_DEFAULT, the ones
        // startActivity can launch for an implicit intent. An empty list means null.
        List<ResolveInfo> activities = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        if (activities.size() > 0) return intent;
        else return null;
    }
    /**
     * Takes the URI and MIME type straight from the file object and returns the intent without
     * querying for handlers.
     */
    private static Intent getDefaultViewIntent(final Context context, final ASFFileHelper.ASFFile intentFile) {

        context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(intentFile.fileUri, intentFile.fileMimeType);
        return intent;
    }
}
