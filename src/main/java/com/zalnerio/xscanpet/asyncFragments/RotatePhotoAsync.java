/*
 * Rotates a stored photo by 90 degrees by rewriting its EXIF orientation tag instead of its
 * pixels, then redraws it in an ImageView. doAction starts a background task whose doInBackground
 * calls rotatePhotoASF. That method finds the photo folder, rewrites the tag on the full photo and
 * then on its "thumb_" copy, and finally calls loadImageASF. loadImageASF picks a file by quality
 * setting and fallback folders, and loadFile decodes it and turns the bitmap by the full photo's
 * tag. The file name and result code go back to the caller through getReturnArguments.
 */
package com.zalnerio.xscanpet.asyncFragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.zalnerio.tools.storage.ASFFileHelper;
import com.zalnerio.tools.storage.ExternalStoragePublicData;
import com.zalnerio.xscanpet.AppConfig;
import com.zalnerio.xscanpet.R;
import com.zalnerio.xscanpet.database.ColumnVO;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Fragmento asíncrono que rota una foto cambiando su orientación EXIF y la vuelve a cargar en la imagen.
 */
public class RotatePhotoAsync extends AsyncSaveFileFragmentBase {

	public static final String FRAGMENT_ID 		= "FRAGMENT_rotatePhotoAsyncTask";

	/**
	 * Keys of the Bundle built by getReturnArguments.
	 */
	public static final String PAR_FILENAME		= "PAR_FILENAME";
	public static final String PAR_RETCODE 		= "PAR_RETCODE";

	/**
	 * RETCODE_ERROR_UNKOWN has the same value, -1, that doInBackground returns when an exception
	 * or OutOfMemoryError escapes.
	 */
	public static final int RETCODE_OK 		= 0;
	public static final int RETCODE_ERROR_UNKOWN = -1;

	/**
	 * Each call creates and runs a new task. filename selects the "PHOTOS_" + filename folder and
	 * partialFilename is the photo inside it; ignoreQuality makes loadImageASF try the full-size
	 * file first and skip the quality setting.
	 */
	public void doAction(Context context, String partialFilename, final ImageView imageView, boolean ignoreQuality, String filename) {
		new ActionAsyncTask(this, context, partialFilename, imageView, ignoreQuality, filename).execute();
	}

	@Override
	public void saveToFile(Context context, String fichero, ArrayList<String> values,	ArrayList<ColumnVO> columns, int scanner, int device, boolean deleteExistingRows) {
		// No hacemos nada
	}



	/**
	 * Async Task que rota la foto
	 */
	private static class ActionAsyncTask extends ActionAsyncTaskBase {

		private Context appContext;
		private String pfile;
		/**
		 * Held weakly so the task does not keep a destroyed view alive; it may be cleared by the
		 * time the rotation finishes.
		 */
		private WeakReference<ImageView> refMyImage;
		private boolean isDraw;
		private String fileName;
		/**
		 * Starts as the error code and becomes RETCODE_OK only on the last lines of
		 * rotatePhotoASF, so any early exit leaves the error value in the returned Bundle.
		 */
		private int retCode;

		ActionAsyncTask(AsyncFragmentBase asyncFragment, Context context, String partialFilename, final ImageView imageView, boolean ignoreQuality, String filename) {
			super(asyncFragment);
			appContext = context;
			pfile = partialFilename;
			refMyImage = new WeakReference<ImageView>(imageView);
			isDraw = ignoreQuality;
			fileName = filename;
			retCode = RETCODE_ERROR_UNKOWN;
			setIsRunning(false);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Clearing pfile means a cancelled task reports a null PAR_FILENAME from
			// getReturnArguments.
			pfile = null;
		}


		@Override
		protected Bundle getReturnArguments() {
			Bundle result = new Bundle();
			result.putString(PAR_FILENAME, pfile);
			result.putInt(PAR_RETCODE, retCode);
			return result;
		}

		@Override
		protected Integer doInBackground(Void... voids) {
			int result = -1;
			setIsRunning(true);
			try {
				result = rotatePhotoASF();
			} catch (Exception | OutOfMemoryError e) {
				e.printStackTrace();
				result = -1;
			}
			return new Integer(result);
		}

		private int rotatePhotoASF() {
			String photosPlantillaName = "PHOTOS_" + fileName;
			ASFFileHelper.ASFFile pathPhotosPlantilla = ASFFileHelper.findFile(appContext, ASFFileHelper.getScanpetFolder(appContext),
					photosPlantillaName);

			// With the template search setting on, the template's photo folder replaces the scan's
			// folder only when neither the photo nor its thumb exists in the scan's folder.
			if (AppConfig.getSearchPhotoInTemplate(getActivity())) {
				ASFFileHelper.ASFFile auxPhotoFile = ASFFileHelper.findFile(appContext, ASFFileHelper.getUri(pathPhotosPlantilla), pfile);
				ASFFileHelper.ASFFile auxFile =  ASFFileHelper.findFile(appContext, ASFFileHelper.getUri(pathPhotosPlantilla),
						"thumb_" + pfile);
				if (ASFFileHelper.getUri(auxPhotoFile) == null && ASFFileHelper.getUri(auxFile) == null) {
					//No existe la foto o el thumb en la carpeta dle scan, miramos en la plantilla
					String plantillaName = "PHOTOS_" + AppConfig.getFichPlantilla(getActivity());
					pathPhotosPlantilla = ASFFileHelper.findFile(appContext, ASFFileHelper.getScanpetFolder(appContext),
							plantillaName);
				}
			}

			// Stays 0 if the full photo cannot be opened or read, and that value is what the thumb
			// step below then writes.
			int cod_orientacion_real = 0;
			try {
				ASFFileHelper.ASFFile auxPhotoFile = ASFFileHelper.findFile(appContext, ASFFileHelper.getUri(pathPhotosPlantilla), pfile);
				// Opened read-write because saveAttributes writes the new tag back through this
				// same descriptor; try-with-resources closes it even if that fails.
				try (ParcelFileDescriptor pfd = appContext.getContentResolver().openFileDescriptor(
						ASFFileHelper.getUri(auxPhotoFile),  "rw", null)) {
				ExifInterface exif = new ExifInterface(pfd.getFileDescriptor());
				int orientacion = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
				// An undefined tag (0) is treated as normal orientation.
				if(orientacion==0){
					orientacion = 1;
				}
				// Each case advances the tag by a quarter turn: 1 (normal) becomes 6 (ROTATE_90),
				// 6 becomes 3 (ROTATE_180), 3 becomes 8 (ROTATE_270) and 8 wraps back to 1. A
				// photo tagged 6 is therefore drawn at 180 degrees after this call.
				switch (orientacion) {
					case ExifInterface.ORIENTATION_NORMAL:
						cod_orientacion_real = ExifInterface.ORIENTATION_ROTATE_90;
						break;

					case ExifInterface.ORIENTATION_ROTATE_180:
						cod_orientacion_real = ExifInterface.ORIENTATION_ROTATE_270;
						break;

					case ExifInterface.ORIENTATION_ROTATE_90:
						cod_orientacion_real = ExifInterface.ORIENTATION_ROTATE_180;
						break;

					case ExifInterface.ORIENTATION_ROTATE_270:
						cod_orientacion_real = ExifInterface.ORIENTATION_NORMAL;
						break;

					// Mirrored or transposed values (2, 4, 5, 7) are written back unchanged, so
					// those photos do not turn.
					default:
						cod_orientacion_real = orientacion;
						break;
				}
				exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + cod_orientacion_real);
				exif.saveAttributes();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				ASFFileHelper.ASFFile auxPhotoFileThumb = ASFFileHelper.findFile(appContext, ASFFileHelper.getUri(pathPhotosPlantilla),
						"thumb_" + pfile);
				try (ParcelFileDescriptor pfdThumb = appContext.getContentResolver().openFileDescriptor(
						ASFFileHelper.getUri(auxPhotoFileThumb), "rw", null)) {
					ExifInterface exifThumb = new ExifInterface(pfdThumb.getFileDescriptor());
					// The thumb gets the full photo's new tag rather than an advance of its own,
					// so the two files end with matching tags even if they differed before.
					exifThumb.setAttribute(ExifInterface.TAG_ORIENTATION, "" + cod_orientacion_real);
					exifThumb.saveAttributes();
				}
			} catch (Exception ee) {
				// No hay thumnails no pasa nada
			}
			ImageView myImage = null;
			try {
				myImage = refMyImage.get();
			} catch (Exception e) {
			}
			try {
				// loadImageASF returns true on failure, so true here means the photo could not be
				// shown. If the view was already collected, nothing is redrawn and the result is
				// still RETCODE_OK.
				if (myImage!=null && loadImageASF(myImage, pfile, false, isDraw)) {
					retCode = RETCODE_ERROR_UNKOWN;
					return RETCODE_ERROR_UNKOWN;
				}
			} catch (Exception e) {
				e.printStackTrace();
				retCode = RETCODE_ERROR_UNKOWN;
				return RETCODE_ERROR_UNKOWN;
			}
			retCode = RETCODE_OK;
			return RETCODE_OK;
		}

		/**
		 * Returns true on error and false once a bitmap has been handed to the UI thread.
		 * soloImagenPequena comes from ignoreQuality; when true the prefix is empty, so the
		 * full-size file is tried first. showKO controls only the toast.
		 */
		private boolean loadImageASF(final ImageView myImage, final String partialFilename, final boolean showKO, boolean soloImagenPequena) {
			boolean error = false;
			String photoQuality;
			String prefixPQ;
			// A null or blank name hides the view and reports an error without searching any
			// folder.
			if( (partialFilename==null) || (partialFilename.trim().equals("")) ) {
				error = true;
				myImage.setVisibility(View.GONE);
			} else {
				try {
					if (soloImagenPequena) {
						prefixPQ = "";
					} else {
						// Setting to prefix: "LOW" and "HIGH" give "" (full photo first),
						// "LOWHIGH" and any other value give "thumb_". For example, "LOWHIGH" with
						// name IMG.jpg tries thumb_IMG.jpg first.
						photoQuality = AppConfig.getSavePhotoQuality(appContext);
						if ("LOW".equals(photoQuality)) {
							prefixPQ = "";
						} else {
							prefixPQ = "thumb_";
						}
						if ("HIGH".equals(photoQuality)) {
							prefixPQ = "";
						}
						if ("LOWHIGH".equals(photoQuality)) {
							prefixPQ = "thumb_";
						}
					}

					// Lookup order: the preferred variant in the scan's folder, then the other
					// variant there, then, if the template search setting is on, the same two in
					// the template's folder. fichero stays null when nothing is found.
					String file = prefixPQ + partialFilename;
					String fichero = null;
					ASFFileHelper.ASFFile pathPhotos = null;
					ASFFileHelper.ASFFile auxFile = null;
					{
						Context context = getActivity().getApplicationContext();
						String photosPlantillaName = "PHOTOS_" + fileName;
						ASFFileHelper.ASFFile pathPhotosPlantilla = ASFFileHelper.findFile(context, ASFFileHelper.getScanpetFolder(context),
								photosPlantillaName);
						//Primero miramos en el directorio del scanpet
						auxFile = ASFFileHelper.findFile(context, ASFFileHelper.getUri(pathPhotosPlantilla), file);
						if (ASFFileHelper.getUri( auxFile) != null) {
							//Existe la foto con la calidad adecuada
							fichero = file;
							pathPhotos = pathPhotosPlantilla;
						}  else {
							// An empty prefix means the full photo was wanted, so the fallback is
							// the thumb; a "thumb_" prefix falls back to the full photo.
							if (prefixPQ.equals("")) {
								//Si prefixPQ es vacio y es la alta calidad, miramos si existe en baja
								file="thumb_" + partialFilename;
								auxFile = ASFFileHelper.findFile(context, ASFFileHelper.getUri(pathPhotosPlantilla), file);
								if (ASFFileHelper.getUri(auxFile) != null) {
									//Existe la miniatura de la foto
									fichero = file;
									pathPhotos = pathPhotosPlantilla;
								}else{
									fichero = null;
									auxFile = null;
								}
							} else {
								// Si prefixPQ contiene thumb,  es la baja calidad, miramos si existe en alta
								file=partialFilename;
								auxFile = ASFFileHelper.findFile(context, ASFFileHelper.getUri(pathPhotosPlantilla), file);
								if (ASFFileHelper.getUri(auxFile) != null) {
									//Existe la foto en alta
									fichero = file;
									pathPhotos = pathPhotosPlantilla;
								}else{
									fichero = null;
									auxFile = null;
								}
							}
						}
						// Entered only when the scan's folder had neither variant; pathPhotos is
						// switched to the template folder before searching it.
						if (fichero==null && AppConfig.getSearchPhotoInTemplate(appContext)) {
							//La foto no existe en la carpeta del scanpet-> miramos en la carpeta de la plantilla
							String photosPlantillanName = "PHOTOS_" + AppConfig.getFichPlantilla(appContext);
							pathPhotos = ASFFileHelper.findFile(context, ASFFileHelper.getScanpetFolder(context),
									photosPlantillanName);
							file = prefixPQ + partialFilename;
							auxFile = ASFFileHelper.findFile(context, ASFFileHelper.getUri(pathPhotos), file);
							if (ASFFileHelper.getUri(auxFile) != null) {
								//Existe la foto con la calidad adecuada
								fichero = file;
							} else {
								if (prefixPQ.equals("")) {
									//Si prefixPQ es vacio y es la alta calidad, miramos si existe en baja
									file = "thumb_" + partialFilename;
									auxFile = ASFFileHelper.findFile(context, ASFFileHelper.getUri(pathPhotos), file);
									if (ASFFileHelper.getUri(auxFile) != null) {
										//Existe la foto en baja
										fichero = file;
									}
								} else {
									// Si prefixPQ contiene thumb,  es la baja calidad, miramos si existe en alta
									file = partialFilename;

									auxFile = ASFFileHelper.findFile(context, ASFFileHelper.getUri(pathPhotos), file);
									if (ExternalStoragePublicData.fileExists(photosPlantillanName, file)) {
										//Existe la foto en alta
										fichero = file;
									}
								}
							}
						}
					}
					// The bitmap is decoded on the background thread, and only setting it on the
					// view is posted to the UI thread.
					if (fichero != null) {
						final ASFFileHelper.ASFFile finalPathPhotos = pathPhotos;
						final ASFFileHelper.ASFFile finalAuxFile = auxFile;
						Bitmap myBitmap = loadFile(appContext, finalAuxFile, finalPathPhotos, partialFilename);
						final Bitmap finalMyBitmap = myBitmap;
						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								myImage.setImageBitmap(finalMyBitmap);
								myImage.setVisibility(View.VISIBLE);
							}
						});
					} else {
						if (showKO) {
							Toast toast = Toast.makeText(appContext, R.string.error_loading_photo, Toast.LENGTH_LONG);
							toast.show();
						}

						// Hiding the view is posted to the UI thread, so by the time error is
						// returned the view may still be visible.
						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								myImage.setVisibility(View.GONE);
							}
						});
						error = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
					error = true;
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							myImage.setVisibility(View.GONE);
						}
					});
				}
			}
			return error;
		}

		/**
		 * Returns null when aFile has no URI. Otherwise it decodes the chosen file and rotates it
		 * by the orientation read from the full-size file, because the thumb may not carry the
		 * camera's rotation data.
		 */
		private Bitmap loadFile(Context context, ASFFileHelper.ASFFile aFile, ASFFileHelper.ASFFile path, String aFilename) throws Exception {
			if (ASFFileHelper.getUri(aFile)==null) return null;
			InputStream is = appContext.getContentResolver().openInputStream(ASFFileHelper.getUri(aFile));
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			ASFFileHelper.ASFFile fileForExif = null;
			// The names differ only when the thumb was chosen, so the full photo named aFilename
			// is looked up in the same folder for its EXIF tag.
			if (!aFile.fileName.equals(aFilename)) {
				//Tenemos el thumb y hay que abrir el fichero high quality para recoger la informacion de la camara para las rotaciones
				fileForExif = ASFFileHelper.findFile(context, ASFFileHelper.getUri(path) , aFilename);
			}else{
				fileForExif = aFile;
			}
			is = appContext.getContentResolver().openInputStream(ASFFileHelper.getUri(fileForExif));

			ExifInterface exif;
			// If the EXIF header cannot be read, the second stream is closed and the error is
			// rethrown, which makes loadImageASF hide the view.
			try {
				exif = new ExifInterface(is);
			} catch (IOException e) {
				is.close();
				throw e;
			}
			int orientacion = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
			int rotacion = 0;
			if(orientacion==0){
				orientacion = 1;
			}

			// Tags 6, 3 and 8 map to 90, 180 and 270 degrees; normal, undefined and mirrored tags
			// all leave the bitmap as decoded.
			switch (orientacion){
				case ExifInterface.ORIENTATION_NORMAL : rotacion= 0; break;
				case ExifInterface.ORIENTATION_ROTATE_90 : rotacion= 90; break;
				case ExifInterface.ORIENTATION_ROTATE_180 : rotacion= 180; break;
				case ExifInterface.ORIENTATION_ROTATE_270 : rotacion= 270; break;
				default: rotacion= 0; break;
			}
			if(rotacion!=0){
				Matrix matrix = new Matrix();
				matrix.postRotate(rotacion);
				// A rotated copy replaces the decoded bitmap, with width and height swapped for 90
				// and 270; for example, a 400x300 bitmap tagged 6 becomes 300x400.
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			}
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return bitmap;
		}
	}
}
