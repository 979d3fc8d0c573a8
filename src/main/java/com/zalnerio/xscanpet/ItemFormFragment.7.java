package com.zalnerio.xscanpet;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;
import androidx.core.content.FileProvider;
import com.zalnerio.tools.dates.DateTools;
import com.zalnerio.tools.dialogs.OnDialogDoneListener;
import com.zalnerio.tools.dialogs.ToastTools;
import com.zalnerio.tools.storage.ASFFileHelper;
import com.zalnerio.tools.storage.ExternalStoragePublicData;
import com.zalnerio.xscanpet.asyncFragments.AsyncSaveFileFragmentBase;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shows and captures item photos. Each photo is stored as "<name>" and as "thumb_<name>" in a
 * "PHOTOS_<fileName>" folder. ASF storage is used where ASFFileHelper.mustUseASF() says so,
 * otherwise the legacy "scanpet/PHOTOS_<fileName>" path.
 */
public class ItemFormFragment extends MenuOptionFragment implements OnDialogDoneListener, AsyncSaveFileFragmentBase.SaveExcelFileCallbacks {
	View root;

	private String fileName;

	String photo_file_name, prevFile;
	
	Uri capturedImageUri;
	Uri capturedImageUri_SDK_24;


	/**
	 * Returns false only when a named photo can't be shown. An empty or null name hides the view
	 * but still returns true.
	 */
	private boolean loadImageASF(ImageView imageView, String photoName, boolean showToastError, boolean loadOriginal) {
		boolean returnValue=true;
		if( photoName!=null && !photoName.trim().equals("") ) {

			try {
				String thumbPrefix="";
				// loadOriginal forces the full-size file. Otherwise only "LOW" and "HIGH" pick the
				// full-size file; "LOWHIGH", any other value and null pick "thumb_".
				if(!loadOriginal) {
					String quality = AppConfig.getSavePhotoQuality(root.getContext());
					if("LOW".equals(quality))
						thumbPrefix="";
					else
						thumbPrefix="thumb_";
					if("HIGH".equals(quality))
						thumbPrefix="";
					if("LOWHIGH".equals(quality))
						thumbPrefix="thumb_";
				}

				Context applicationContext = getActivity().getApplicationContext();

				String folder="PHOTOS_"+fileName;
				ASFFileHelper.ASFFile photoFile;

				ASFFileHelper.ASFFile photosFolder = ASFFileHelper.findFile(applicationContext, ASFFileHelper.getScanpetFolder(applicationContext), folder);
				String fileName_ = thumbPrefix + photoName;
				photoFile=ASFFileHelper.findFile(applicationContext, ASFFileHelper.getUri(photosFolder), fileName_);

				// Fallback order: preferred variant, then the other variant in the same folder,
				// then both variants in the template folder if that search is enabled.
				if(ASFFileHelper.getUri(photoFile)==null) {
					if(thumbPrefix.equals("")) {
						fileName_ = "thumb_" + photoName;
						photoFile = ASFFileHelper.findFile(applicationContext, ASFFileHelper.getUri(photosFolder), fileName_);
						if(ASFFileHelper.getUri(photoFile)==null) {
							// A null fileName_ is the "not found" signal checked below and by the
							// template search.
							photosFolder=photoFile=null;
							fileName_=null;
						}
					}
					else {
						photoFile=ASFFileHelper.findFile(applicationContext, ASFFileHelper.getUri(photosFolder), photoName);
						if(ASFFileHelper.getUri(photoFile)!=null)
							fileName_=photoName;
						else {
							photosFolder=photoFile=null;
							fileName_=null;
						}
					}

					if(fileName_ == null && AppConfig.getSearchPhotoInTemplate(root.getContext())) {
						folder="PHOTOS_"+AppConfig.getFichPlantilla(root.getContext());
						ASFFileHelper.ASFFile photosFolder_plantilla = ASFFileHelper.findFile(applicationContext, ASFFileHelper.getScanpetFolder(applicationContext), folder);
						String templateFileName = thumbPrefix + photoName;
						ASFFileHelper.ASFFile templateFile=ASFFileHelper.findFile(applicationContext, ASFFileHelper.getUri(photosFolder_plantilla), templateFileName);
						if(ASFFileHelper.getUri(templateFile)!=null) {
							photoFile = templateFile;
							photosFolder = photosFolder_plantilla;
							fileName_ = templateFileName;
						}
						else {
							if(thumbPrefix.equals("")) {
								templateFileName = "thumb_" + photoName;
								templateFile = ASFFileHelper.findFile(applicationContext, ASFFileHelper.getUri(photosFolder_plantilla), templateFileName);
								if(ASFFileHelper.getUri(templateFile)!=null) {
									fileName_ = templateFileName;
									photoFile = templateFile;
									photosFolder = photosFolder_plantilla;
								}
							}
							else {
								templateFile=ASFFileHelper.findFile(applicationContext, ASFFileHelper.getUri(photosFolder_plantilla), photoName);
								if(ExternalStoragePublicData.fileExists(folder, photoName)) {
									fileName_=photoName;
									photoFile = templateFile;
									photosFolder = photosFolder_plantilla;
								}
							}
						}
					}
				}

				if(fileName_ != null) {
					// photoName is passed without prefix so loadFile can read EXIF from the
					// full-size file even when the thumbnail is the one decoded.
					Bitmap bitmap = loadFile(getContext(), photoFile, photosFolder, photoName);
					imageView.setImageBitmap(bitmap);
					imageView.setVisibility(View.VISIBLE);
				} else {
					if (showToastError) {
						toastErrorShort(R.string.error_loading_photo);
					}
					imageView.setVisibility(View.GONE);
					returnValue=false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				imageView.setVisibility(View.GONE);
				returnValue=false;
			}
		}
		else {
			imageView.setVisibility(View.GONE);
		}
		return returnValue;
	}


	private boolean loadImageFile(ImageView imageView, String photoName, boolean showToastError, boolean loadOriginal) {
		boolean returnValue=true;
		if( photoName!=null && !photoName.trim().equals("") ) {
			if (ExternalStoragePublicData.isExternalStorageAvailable() && !ExternalStoragePublicData.isExternalStorageReadOnly()) {
				try {
					String thumbPrefix="";
					if(!loadOriginal) {
						String quality = AppConfig.getSavePhotoQuality(root.getContext());
						if("LOW".equals(quality))
							thumbPrefix="";
						else
							thumbPrefix="thumb_";
						if("HIGH".equals(quality))
							thumbPrefix="";
						if("LOWHIGH".equals(quality))
							thumbPrefix="thumb_";
					}

					// Same lookup order as loadImageASF, using legacy paths relative to public
					// external storage.
					String folder="scanpet/PHOTOS_"+fileName;
					if(ExternalStoragePublicData.fileExists(folder, thumbPrefix+photoName))
						photoName= thumbPrefix+photoName;
					else {
						String foundName;
						if(thumbPrefix.equals("")) {
							if(ExternalStoragePublicData.fileExists(folder, "thumb_"+photoName))
								foundName="thumb_"+photoName;
							else {
								folder=null;
								foundName=null;
							}
						}
						else {
							if(ExternalStoragePublicData.fileExists(folder, photoName))
								foundName=photoName;
							else {
								folder=null;
								foundName=null;
							}
						}
						if(foundName==null && AppConfig.getSearchPhotoInTemplate(root.getContext()) ) {
							String templateFolder="scanpet/PHOTOS_"+AppConfig.getFichPlantilla(root.getContext());
							if(ExternalStoragePublicData.fileExists(templateFolder, thumbPrefix+photoName)) {
								photoName=thumbPrefix+photoName;
								folder=templateFolder;
							}
							else {
								if(thumbPrefix.equals("")) {
									if(ExternalStoragePublicData.fileExists(templateFolder, "thumb_"+photoName)) {
										photoName="thumb_"+photoName;
										folder=templateFolder;
									}
									else
										photoName=null;
								}
								else {
									if(ExternalStoragePublicData.fileExists(templateFolder, photoName))
										folder=templateFolder;
									else
										photoName=null;
								}
							}
						}
						else
							photoName=foundName;
					}

					if(photoName != null) {
						Bitmap bitmap = loadFile(folder, photoName);
						imageView.setImageBitmap(bitmap);
						imageView.setVisibility(View.VISIBLE);
					} else {
						if (showToastError) {
							toastErrorShort(R.string.error_loading_photo);
						}
						imageView.setVisibility(View.GONE);
						returnValue=false;
					}
				} catch (Exception e) {
					e.printStackTrace();
					imageView.setVisibility(View.GONE);
					returnValue=false;
				}
			} else {
				if( showToastError ) {
					// The storage-unavailable case uses the long toast, unlike the not-found case.
					toastError(R.string.error_loading_photo);
				}
				imageView.setVisibility(View.GONE);
				returnValue=false;
			}
		}
		else {
			imageView.setVisibility(View.GONE);
		}
		return returnValue;
	}


	/**
	 * Returns null when photoFile has no URI; the caller then sets a null bitmap.
	 */
	private Bitmap loadFile(Context applicationContext, ASFFileHelper.ASFFile photoFile, ASFFileHelper.ASFFile photosFolder, String fileName) throws Exception {
		Bitmap b=null;
		if (ASFFileHelper.getUri(photoFile) == null) {
			b = null;
        } else {
			InputStream inputStream = getContext().getContentResolver().openInputStream(ASFFileHelper.getUri(photoFile));
			b = BitmapFactory.decodeStream(inputStream);
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// EXIF data is read from the file with the requested name, which may differ from the loaded one
			ASFFileHelper.ASFFile photoFileExif;
			// Thumbnails are written with Bitmap.compress, which adds no EXIF, so the rotation
			// comes from the full-size file.
			if (!photoFile.fileName.equals(fileName))
				photoFileExif = ASFFileHelper.findFile(applicationContext, ASFFileHelper.getUri(photosFolder), fileName);
			else
				photoFileExif = photoFile;

			InputStream inputStream2 = getContext().getContentResolver().openInputStream(ASFFileHelper.getUri(photoFileExif));
			ExifInterface exif = new ExifInterface(inputStream2);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			// 0 is ORIENTATION_UNDEFINED and is treated as normal. Mirrored orientations hit no
			// case and stay at 0 degrees.
			if (orientation == 0) {
				orientation = ExifInterface.ORIENTATION_NORMAL;
			}
			int degrees = 0;
			switch (orientation) {
				case ExifInterface.ORIENTATION_NORMAL:
					degrees = 0;
					break;
				case ExifInterface.ORIENTATION_ROTATE_90:
					degrees = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					degrees = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					degrees = 270;
					break;
			}
			if (degrees != 0) {
				Matrix matrix = new Matrix();
				matrix.postRotate(degrees);
				// For 90 and 270 the result swaps width and height, e.g. 4000x3000 becomes
				// 3000x4000.
				b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
			}

			try {
				inputStream2.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		return b;
	}


	private Bitmap loadFile(String folder, String fileName) throws Exception {
		Bitmap b=BitmapFactory.decodeFile(ExternalStoragePublicData.getFile(folder, fileName).getAbsolutePath());

		ExifInterface exif = new ExifInterface(ExternalStoragePublicData.getFileName(folder, fileName));
		int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		if(orientation==0)
			orientation = ExifInterface.ORIENTATION_NORMAL;
		int degrees = 0;
		switch(orientation){
			case ExifInterface.ORIENTATION_NORMAL:
				degrees = 0;
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				degrees = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degrees =  180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degrees = 270;
				break;
		}
		if(degrees != 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(degrees);
			b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(),matrix, true);
		}
		return b;
	}

	
	/**
	 * Prepares the target file for a camera capture and sets photo_file_name and both capture
	 * URIs. On failure all three are cleared, so processImageFromCamera returns null.
	 */
	protected boolean crearFicheroCapturaImagen() {
		if(ASFFileHelper.mustUseASF()) {
			return crearFicheroCapturaImagenASF();
		}
		else {
			return crearFicheroCapturaImagenOldFile();
		}
	}

	public boolean crearFicheroCapturaImagenASF() {
		// Creation runs asynchronously, so true only means the task was started.
		new crearFicheroCapturaImagenAsync(this, getActivity().getApplicationContext()).execute();
		return true;
	}


	protected ASFFileHelper.ASFFile crearFicheroCapturaImagenASFFile() {
		// Names have second resolution ("yyyyMMdd_HHmmss.jpg", 19 characters). Two captures in the
		// same second reuse the same name.
		photo_file_name = DateTools.now("yyyyMMdd_HHmmss") + ".jpg";

		Context applicationContext = getActivity().getApplicationContext();

		ASFFileHelper.ASFFile photo1ASFFile;
		String folder="PHOTOS_"+fileName;
		try {
			ASFFileHelper.ASFFile photosFolder = ASFFileHelper.createFolder(applicationContext, ASFFileHelper.getScanpetFolder(applicationContext) , folder);
			try {
				photo1ASFFile = ASFFileHelper.findOrCreateFile(applicationContext, ASFFileHelper.getUri(photosFolder), photo_file_name);
			} catch (Exception e) {
				e.printStackTrace();
				toastErrorShort(R.string.error_saving_photo);
				photo_file_name=null;
				capturedImageUri=null;
				capturedImageUri_SDK_24=null;
				return null;
			}
		} catch (Exception e) {
			toastErrorShort(R.string.error_nodirectory);
			photo_file_name=null;
			capturedImageUri=null;
			capturedImageUri_SDK_24=null;
			return null;
		}

		capturedImageUri = photo1ASFFile.fileUri;
		// An ASF URI is already a content URI, so both fields hold the same value.
		capturedImageUri_SDK_24 = photo1ASFFile.fileUri;

		return photo1ASFFile;

	}


	protected boolean crearFicheroCapturaImagenOldFile() {
		photo_file_name = DateTools.now("yyyyMMdd_HHmmss") + ".jpg";
		// Creamos un archivo para guardar la imagen y especificamos el
		// directorio y el nombre que contendra dicho archivo

		if (ExternalStoragePublicData.isExternalStorageAvailable() && !ExternalStoragePublicData.isExternalStorageReadOnly()) {
			String folder="scanpet/PHOTOS_"+fileName;
			File file=null;
			try {
				ExternalStoragePublicData.createDirectory(folder);
				try {
					file = new File(ExternalStoragePublicData.getFileName(folder, photo_file_name));

					// Si el archivo no existe lo creamos
					if (!file.exists()) {
						// An existing file with the same name is replaced with an empty one before
						// the camera writes to it.
						file.createNewFile();
					}
					else {
						file.delete();
						file.createNewFile();
					}

				} catch (Exception e) {
					e.printStackTrace();
					toastErrorShort(R.string.error_saving_photo);
					photo_file_name=null;
					capturedImageUri=null;
					capturedImageUri_SDK_24=null;
					return false;
				}
			} catch (Exception e) {
				toastErrorShort(R.string.error_nodirectory);
				photo_file_name=null;
				capturedImageUri=null;
				capturedImageUri_SDK_24=null;
				return false;
			}

			capturedImageUri = Uri.fromFile(file);
			capturedImageUri_SDK_24 = FileProvider.getUriForFile(getActivity().getApplicationContext(),
					getActivity().getApplicationContext().getPackageName() + ".fileProviders.GenericFileProvider",
					file);

		} else {
			toastError(R.string.error_saving_photo);
			photo_file_name=null;
			capturedImageUri=null;
			capturedImageUri_SDK_24=null;
			return false;
		}
		
		return true;
	}

	public Bitmap readBitmap(Uri selectedimage) {
		Bitmap bm = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Decodes at a reduced size, about 1/3 of each side; the decoder may round this down to a
		// power of two. Used only as the out-of-memory fallback.
		options.inSampleSize = 3;
		AssetFileDescriptor fileDescriptor = null;
		try {
			fileDescriptor = getActivity().getContentResolver().openAssetFileDescriptor(selectedimage, "r");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		finally{
			try {
				bm = BitmapFactory.decodeFileDescriptor(fileDescriptor.getFileDescriptor(), null, options);
				fileDescriptor.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bm;
	}

	/**
	 * The intent data is not read; the photo is taken from capturedImageUri, which
	 * crearFicheroCapturaImagen set before the capture.
	 */
	protected String processImageFromCamera(Intent data) {
		Uri imageUri = capturedImageUri;
		if(imageUri==null)
			return null;
		
		Bitmap bm=null;
		try {
			bm = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), imageUri);
		}
		catch (OutOfMemoryError e) {
			// retry with a downsampled bitmap
			bm=readBitmap(imageUri);
		}
		catch (Exception e) {
			return null;
		}

		// Only the thumbnail is written here; the full-size image is the one the camera wrote to
		// capturedImageUri.
		return grabarThumbBitmapAndDeleteOld(bm);
	}


	/**
	 * Returns the bare photo_file_name, not the "thumb_" name, or null on failure. Stored names
	 * stay unprefixed and the loaders add the prefix.
	 */
	private String grabarThumbBitmapAndDeleteOld(Bitmap bitmap)  {
		if(ASFFileHelper.mustUseASF()) {
			return grabarThumbBitmapAndDeleteOld_ASFFile(bitmap);
		}
		else {
			return grabarThumbBitmapAndDeleteOld_OldFile(bitmap);
		}
	}


	private String grabarThumbBitmapAndDeleteOld_ASFFile(Bitmap bitmap) {
		Context applicationContext = getActivity().getApplicationContext();

		ASFFileHelper.ASFFile photo2ASFFile;
		String folder="PHOTOS_"+fileName;
		ASFFileHelper.ASFFile photosFolder=null;
		try {
			photosFolder = ASFFileHelper.createFolder(applicationContext, ASFFileHelper.getScanpetFolder(applicationContext), folder);
		}
		catch(Exception e) {
			toastErrorShort(R.string.error_nodirectory);
			return null;
		}

		try {
			photo2ASFFile = ASFFileHelper.findOrCreateFile(applicationContext, ASFFileHelper.getUri(photosFolder), "thumb_" + photo_file_name);

			// "rwt" truncates, so a shorter JPEG written over an existing file leaves no trailing
			// bytes.
			ParcelFileDescriptor pfd = applicationContext.getContentResolver().openFileDescriptor(ASFFileHelper.getUri(photo2ASFFile), "rwt");
			FileOutputStream fos = new FileOutputStream(pfd.getFileDescriptor());

			// Thumbnail is 1/5 of each side, e.g. 4000x3000 becomes 800x600. A side under 5 px
			// scales to 0, createScaledBitmap throws, and the error path returns null.
			Bitmap bitmap2 = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth()/5, bitmap.getHeight()/5, false);

			BufferedOutputStream bos = new BufferedOutputStream(fos);
			bitmap2.compress(Bitmap.CompressFormat.JPEG, 75, bos);
			bos.flush();
			bos.close();

			try {
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			try {
				pfd.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			toastErrorShort(R.string.error_saving_thumb_photo);
			return null;
		}

		// Old files are deleted only after the new thumbnail is written, so a failed save keeps
		// the previous photo. Delete errors are ignored, since the new photo is already in place.
		if(prevFile!=null && !prevFile.trim().equals("")) {
			// borrar imagenes anteriores
			try {
				ASFFileHelper.deleteFile(applicationContext, ASFFileHelper.getUri(photosFolder), prevFile);
			} catch (Exception e) {}
			try {
				ASFFileHelper.deleteFile(applicationContext, ASFFileHelper.getUri(photosFolder), "thumb_"+prevFile);
			} catch (Exception e) {}
		}

		return photo_file_name;

	}

	private String grabarThumbBitmapAndDeleteOld_OldFile(Bitmap bitmap) {
		if (ExternalStoragePublicData.isExternalStorageAvailable() && !ExternalStoragePublicData.isExternalStorageReadOnly()) {
			
			String folder="scanpet/PHOTOS_"+fileName;
			try {
				ExternalStoragePublicData.createDirectory(folder);
				try {
					// Same thumbnail size and JPEG quality as the ASF branch; FileOutputStream
					// truncates an existing file.
					FileOutputStream fout = new FileOutputStream(ExternalStoragePublicData.getFileName(folder, "thumb_"+photo_file_name));
					Bitmap bitmap2=Bitmap.createScaledBitmap(bitmap, bitmap.getWidth()/5, bitmap.getHeight()/5, false);

					BufferedOutputStream bos = new BufferedOutputStream(fout);
					bitmap2.compress(Bitmap.CompressFormat.JPEG, 75, bos);
					bos.flush();
					bos.close();
				} catch (Exception e) {
					e.printStackTrace();
					toastErrorShort(R.string.error_saving_thumb_photo);
					return null;
				}
			} catch (Exception e) {
				toastErrorShort(R.string.error_nodirectory);
				return null;
			}


			if(prevFile!=null && !prevFile.trim().equals("")) {
				// borrar imagenes anteriores
				try {
					ExternalStoragePublicData.deleteFile(folder, prevFile);
				} catch (Exception e) {}
				try {
					ExternalStoragePublicData.deleteFile(folder, "thumb_"+prevFile);
				} catch (Exception e) {}
			}


		} else {
			toastErrorShort(R.string.error_saving_photo);
			return null;
		}

		return photo_file_name;
	}


	/**
	 * Any failure of the styled toast, such as a null activity, falls back to a plain Toast.
	 * Failures there, e.g. a detached fragment, are swallowed so error reporting never throws.
	 */
	private void toastErrorShort(int resId) {
		try {
			String toastMessage = getResources().getString(resId);
			try {
				getActivity().getLayoutInflater();
				ToastTools.showErrorToastShort(this.getActivity(), toastMessage);
			} catch (Exception e) {
				Toast.makeText(getActivity(), toastMessage, Toast.LENGTH_SHORT).show();
			}
		} catch(Exception e){
		}
	}

}
