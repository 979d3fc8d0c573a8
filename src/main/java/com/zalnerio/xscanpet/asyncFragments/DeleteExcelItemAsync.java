/*
 * Removes one data row from a spreadsheet, together with the image files that its photo and
 * drawing columns name, in a background task. The file is opened through ASFFileHelper or from the
 * "scanpet" folder, with a "._" companion passed for editing. The row's cell values are read first
 * to find images under "PHOTOS_" plus the spreadsheet name; then the row is deleted, committed and
 * the helper closed. On success the stored end row is lowered when the file is the configured
 * template, and AppConfig's remembered list position and index move back one item. The item and
 * file name travel back in the result Bundle.
 */
package com.zalnerio.xscanpet.asyncFragments;

import android.content.Context;
import android.os.Bundle;

import com.zalnerio.tools.cards.MyItemCardVO;
import com.zalnerio.tools.storage.ASFFileHelper;
import com.zalnerio.tools.storage.ExternalStoragePublicData;
import com.zalnerio.xscanpet.AppConfig;
import com.zalnerio.xscanpet.R;
import com.zalnerio.xscanpet.database.ColumnVO;
import com.zalnerio.xscanpet.excel.ExcelFactory;
import com.zalnerio.xscanpet.excel.ExcelHelper;

public class DeleteExcelItemAsync extends AsyncFragmentBase {

	public static final  String 			FRAGMENT_ID = "FRAGMENT_deleteExcelItemAsync";

	public static final String PAR_ITEMVO = "PAR_ITEMVO";
	public static final String PAR_FILENAME = "PAR_FILENAME";

	public void deleteExcelItem(String fileName, MyItemCardVO itemvo) {
		ActionAsyncTask aa = new ActionAsyncTask(this, fileName, itemvo);
		aa.execute();
	}

	private static class ActionAsyncTask extends ActionAsyncTaskBase {

		private String fileName;
		private MyItemCardVO itemvo;

		ActionAsyncTask(AsyncFragmentBase af, String fileName, MyItemCardVO itemVo) {
			super(af);
			this.fileName = fileName;
			this.itemvo = itemVo;
			setIsRunning(false);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			this.fileName = null;
			this.itemvo = null;
		}

		protected Bundle getReturnArguments() {
			// Al acabar...  devolver datos de vuelta
			Bundle bData = new Bundle();
			// Both values are null here if the task was cancelled, since onCancelled clears them.
			bData.putSerializable(PAR_ITEMVO, itemvo);
			bData.putString(PAR_FILENAME, fileName);
			return bData;
		}


		@Override
		protected Integer doInBackground(Void... v) {

			setIsRunning(true);

			try {
				int ret_res = doAction(getAppContext(), fileName, itemvo);
				return new Integer(ret_res);
			} catch (Exception e) {
				e.printStackTrace();
				return new Integer(-1);
			}
		}

		private int doAction(Context ctx, String fileName, MyItemCardVO itemvo) {
			int ret_res = 1;
			ExcelHelper eHelper = null;
			try {
				ASFFileHelper.ASFFile ficLock;
				if (ASFFileHelper.mustUseASF()) {
					ASFFileHelper.ASFFile fic = ASFFileHelper.findFile(ctx, ASFFileHelper.getScanpetFolder(getAppContext()), fileName);
					ficLock = ASFFileHelper.findOrCreateFile(ctx, ASFFileHelper.getScanpetFolder(getAppContext()), "._" + fileName);
					eHelper = new ExcelFactory().createExcelHelper(ctx, fic);
					eHelper.editExcel(ctx, ASFFileHelper.getUri(ficLock));
				} else {
					eHelper = new ExcelFactory().createExcelHelper(ExternalStoragePublicData.getFile("scanpet", fileName));
					eHelper.editExcel(ExternalStoragePublicData.getFile("scanpet", "._" + fileName));
				}

				// Spreadsheet rows are addressed as posInFile + 1, so an item with posInFile 4 is
				// row 5. Images go first because their names are read from the very row that
				// deleteRow removes.
				deletePhotos(eHelper, itemvo.posInFile + 1, ctx);  // tengo que borrar tambien las img
				eHelper.deleteRow(itemvo.posInFile + 1);
				eHelper.commitExcel(ctx);
				eHelper.closeExcel();

				// Only the configured template's end row is adjusted, and it is kept as a string,
				// so "120" becomes "119". A non-numeric stored value throws here after the row is
				// already committed, and the task then reports -1.
				if (AppConfig.getFichPlantilla(ctx)!=null && AppConfig.getFichPlantilla(ctx).equals(fileName)) {
					int ffin = new Integer(AppConfig.getFilaFin(ctx)).intValue();
					String tempString = new Integer(ffin-1).toString();
					AppConfig.setFilaFin(ctx,  tempString);
				}

				ret_res=0;
			} 
			catch (Exception | OutOfMemoryError e) {
				ret_res=-1;
				e.printStackTrace();
				if (eHelper != null) eHelper.closeExcel();
				return ret_res;
			}
			// Each position steps back by one and is clamped at 0, so posInCardList 0 gives -1,
			// which is stored as 0.
			AppConfig.lastListPosition= (itemvo.posInCardList-1);
			if (AppConfig.lastListPosition<0) AppConfig.lastListPosition=0;
			AppConfig.lastListIndex= (itemvo.posInFile-1);
			if (AppConfig.lastListIndex<0) AppConfig.lastListIndex=0;

			return ret_res;
		}

		/**
		 * Walks every configured column. Photo columns lead to deleteImageFile and drawing columns
		 * to deleteDrawFile, each only when the row's cell is non-blank. A failure on one column
		 * is logged and the loop moves on to the next.
		 */
		private void deletePhotos(ExcelHelper eHelper, int fileInd, Context ctx) {
			for (int i=0; i < AppConfig.excelCols.size(); i++) {
				ColumnVO computedcol = AppConfig.excelCols.get(i);
				if (computedcol.getData_type().equals(ctx.getResources().getString(R.string.db_type_photo))) {
					try {
						String fileNameToDelete = eHelper.getCellValue(computedcol.getExcel_col(), fileInd, ctx.getApplicationContext());
						if (fileNameToDelete!=null && !fileNameToDelete.trim().equals("")) {
							// this.fileName is the spreadsheet name, and it selects the "PHOTOS_"
							// folder.
							deleteImageFile(this.fileName, fileNameToDelete, ctx);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				if (computedcol.getData_type().equals(ctx.getResources().getString(R.string.db_type_draw))) {
					try {
						String fileNameToDelete = eHelper.getCellValue(computedcol.getExcel_col(), fileInd, ctx.getApplicationContext());
						if (fileNameToDelete!=null && !fileNameToDelete.trim().equals("")) {
							deleteDrawFile(this.fileName, fileNameToDelete, ctx);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}


		/**
		 * Deletes the image and its "thumb_" copy. Under ASF a failure on the image is logged and
		 * the thumbnail is still tried. The result is false only when the thumbnail delete throws,
		 * and a blank name does nothing and yields true.
		 */
		public boolean deleteImageFile(String fileName, String fileNameToDelete, Context context) {
			// hay que borrar tanto la fileNameToDelete como el thumb_fileNameToDelete

			if (ASFFileHelper.mustUseASF()) {
				String storageDir2 = "PHOTOS_" + fileName;

				if (fileNameToDelete != null && !fileNameToDelete.trim().equals("")) {
					ASFFileHelper.ASFFile fichToDel = ASFFileHelper.findFile(context, ASFFileHelper.getScanpetFolder(context), storageDir2);
					try {
						ASFFileHelper.deleteFile(context, ASFFileHelper.getUri(fichToDel), fileNameToDelete);
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						ASFFileHelper.deleteFile(context, ASFFileHelper.getUri(fichToDel), "thumb_" + fileNameToDelete);
					} catch (Exception e) {
						e.printStackTrace();
						return false;
					}
				}

			} else {
				String storageDir2 = "scanpet/" + "PHOTOS_" + fileName;

				if (fileNameToDelete != null && !fileNameToDelete.trim().equals("")) {
					try {
						ExternalStoragePublicData.deleteFile(storageDir2, fileNameToDelete);
					} catch (Exception eTemp) {
						// se ignora: se sigue con el thumb aunque falle
					}
					try {
						ExternalStoragePublicData.deleteFile(storageDir2, "thumb_" + fileNameToDelete);
						return true;
					} catch (Exception e) {
						return false;
					}
				}
			}
			return true;
		}


		/**
		 * Deletes a single file with no thumbnail. Under ASF a failed delete yields false; on the
		 * other path failures are swallowed and the result is always true.
		 */
		public boolean deleteDrawFile(String fileName, String fileNameToDelete, Context context) {
			if (ASFFileHelper.mustUseASF()) {
				String storageDir2 = "PHOTOS_" + fileName;

				if (fileNameToDelete != null && !fileNameToDelete.trim().equals("")) {
					ASFFileHelper.ASFFile fichToDel = ASFFileHelper.findFile(context, ASFFileHelper.getScanpetFolder(context), storageDir2);
					try {
						ASFFileHelper.deleteFile(context, ASFFileHelper.getUri(fichToDel), fileNameToDelete);
					} catch (Exception e) {
						e.printStackTrace();
						return false;
					}
				}

			} else {
				String storageDir2 = "scanpet/" + "PHOTOS_" + fileName;

				if (fileNameToDelete != null && !fileNameToDelete.trim().equals("")) {
					try {
						ExternalStoragePublicData.deleteFile(storageDir2, fileNameToDelete);
					} catch (Exception eTemp) {
						// se ignora si no se puede borrar
					}
				}
			}
			return true;
		}

	}

}
