/*
 * Packs a receiver, an argument and an integer kind into one Runnable, so a single class can be
 * posted for many unrelated callbacks. run casts the two fields to the types that kind expects and
 * calls the matching handler. Kinds 0 to 8 go to a font callback, back-press wiring, a guarded
 * runnable, service recovery, update install and toast messages, and an import result. Every other
 * kind is handled as a finished barcode scan. The casts throw ClassCastException when receiver or
 * argument does not fit the kind.
 */
package app.tasks;

import androidx.activity.OnBackPressedDispatcher;
import backpress.BackHelper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.YuvImage;
import android.util.Log;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.core.content.res.ResourcesCompat;

import app.core.RemoteVersion;
import app.core.UpdateManager;

import com.journeyapps.barcodescanner.RawImageData;

import com.raldarex.vpn.RaldarexVpnService;
import com.raldarex.vpn.MainActivity;
import com.raldarex.vpn.Prefs;
import com.journeyapps.barcodescanner.CaptureActivity;

import guard.ScopeGuard;

import androidx.activity.result.ActivityResult;

import kotlin.text.StringsKt;

import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import scanner.CaptureCallback;

import scanner.BarcodeResult;
import scanner.PreviewFrame;
import scanner.ScanSession;

// Runs one of several posted actions, selected by kind.
public final class MultiTaskRunnable implements Runnable {

	/**
	 * Object the selected handler acts on; its type depends on kind, for example a Context for
	 * kinds 4 to 7.
	 */
	public final Object receiver;

	/**
	 * Second value handed to the handler and cast per kind, such as a File for kind 4 or a
	 * BarcodeResult for the default branch.
	 */
	public final Object argument;

	/**
	 * Selects the branch in run; any value outside 0 to 8 falls through to the scan-result branch.
	 */
	public final int kind;

	/**
	 * The parameters come in the order receiver, kind, argument, which differs from the field
	 * order above.
	 */
	public MultiTaskRunnable(Object receiver, int kind, Object argument) {
		this.kind = kind;
	    this.receiver = receiver;
	    this.argument = argument;
	}

	@Override
	public final void run() {
		switch (this.kind) {
		
	     case 0:
        ((ResourcesCompat.FontCallback)this.receiver).onFontRetrieved((Typeface)this.argument);
        break;

	    case 1:
	    	 BackHelper.addObserverForBackInvoker((ComponentActivity)this.receiver, (OnBackPressedDispatcher) this.argument);
	        break;
	        
        case 2:
           ScopeGuard guard = (ScopeGuard)this.receiver;
           Runnable r = (Runnable)this.argument;
           // The guard is released in finally so it is freed even when the wrapped runnable
           // throws; that exception still propagates out of run.
           try {
         	  r.run();
           } finally {
         	  guard.release();
           }
            break;
	      
	       case 3:
			   RaldarexVpnService.runRecover((RaldarexVpnService)this.receiver, (String)this.argument);
			   break;
			   
	       case 4:
	           // Checks the downloaded update file before handing it to the installer.
	           File file = (File)this.argument;
	           Context context = (Context)this.receiver;
	           if (!file.exists()) {
	               UpdateManager.showToast(context, "Файл обновления не найден");
	           } else if (file.length() < 41943040L) {
	               // Smaller than 40 MiB: the download is treated as broken
	               UpdateManager.showToast(context, "Файл обновления повреждён — скачайте с сайта по IP");
	               // For example, a 12 MiB file lands here: it is deleted and the saved pending
	               // update is overwritten.
	               file.delete();
	               Prefs.INSTANCE.savePendingUpdate(context, "");
	           } else {
	               try {
	                   context.startActivity(
	                         UpdateManager.createInstallIntent(context, file)
	                      );
	                   UpdateManager.showToast(context, "Откройте установщик и подтвердите обновление");
	                   // The ready notification is shown on both the success and the failure path,
	                   // so the install can still be started from it later.
	                   UpdateManager.showReadyNotification(context, file);
	               } catch (Exception e) {
	                   UpdateManager.showReadyNotification(context, file);
	                   // A null or blank exception message is replaced with a fixed hint pointing
	                   // to the notification, so the toast never shows empty text.
	                   String message = e.getMessage();
	                   if (message == null) {
	                      message = "Обновление скачано — нажмите уведомление, чтобы установить";
	                   } else if (StringsKt.isBlank(message)) {
	                      message = "Обновление скачано — нажмите уведомление, чтобы установить";
	                   }

	                   UpdateManager.showToast(context, message);
	               }
	           }
	           break;

	       case 5:
	           // As with the install failure, a null or blank download error message is swapped
	           // for a fixed retry hint.
	           String errorMessage = ((Exception)this.argument).getMessage();
	           if (errorMessage == null) {
	              errorMessage = "Не удалось скачать обновление. Попробуйте ещё раз.";
	           } else if (StringsKt.isBlank(errorMessage)) {
	              errorMessage = "Не удалось скачать обновление. Попробуйте ещё раз.";
	           }

	           UpdateManager.showToast((Context)this.receiver, errorMessage);
	           break;

         case 6:
        	 // The toast names the version being downloaded, taken from the RemoteVersion
        	 // argument.
        	 UpdateManager.showToast(
  	              (Context)this.receiver,
  	              "Скачиваю обновление " + ((RemoteVersion)this.argument).versionName + "…"
  	           );
	         break;

         case 7:
             // Shows the argument string as a long toast, calling Toast directly rather than going
             // through UpdateManager.
             Toast.makeText((Context)this.receiver, (String)this.argument, Toast.LENGTH_LONG).show();
             break;

           case 8:
           MainActivity.importPickedResult((MainActivity)this.receiver, (ActivityResult)this.argument);
            break;
	    
       default:
           // Returns the scan result to the capturing activity, optionally with a saved preview image
           String imagePath = null;
           // The receiver's session supplies the activity that receives the result and the flag
           // saying whether an image path is wanted.
           ScanSession session = ((CaptureCallback)this.receiver).session;
	           BarcodeResult barcodeResult = (BarcodeResult)this.argument;
	           CaptureActivity activity = session.activity;
	           // Index for the byte-segment extras; starting at 0 makes the first key
	           // SCAN_RESULT_BYTE_SEGMENTS_0.
	           int i = 0;
	           // The preview frame is converted and saved only when the session asks for an image
	           // path; otherwise imagePath stays null and no image extra is added.
	           if (session.returnImagePath) {
	              PreviewFrame frame = barcodeResult.frame;
	              RawImageData yuvData = frame.image;
	              int width = yuvData.getWidth();
	              int height = yuvData.getHeight();
	              Rect rect = new Rect(0, 0, width, height);
	              byte[] data = (byte[])yuvData.getData();
	              int format = frame.format;
	              // The raw preview bytes are wrapped with the frame's own format and compressed
	              // to JPEG at quality 90 over the full frame, so BitmapFactory can decode them.
	              YuvImage yuvImage = new YuvImage(data, format, width, height, null);
	              ByteArrayOutputStream jpegStream = new ByteArrayOutputStream();
	              yuvImage.compressToJpeg(rect, 90, jpegStream);
	              byte[] jpeg = jpegStream.toByteArray();
	              BitmapFactory.Options options = new BitmapFactory.Options();
	              // A sample size of 2 halves each dimension while decoding, so a 1280x720 frame
	              // becomes a 640x360 bitmap.
	              options.inSampleSize = 2;
	              Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
	              int rotation = frame.rotation;
	              // The frame rotation is applied to the saved image; for example, a rotation of
	              // 90 turns the 640x360 bitmap into 360x640.
	              if (rotation != 0) {
	                 Matrix matrix = new Matrix();
	                 matrix.postRotate((float)rotation);
	                 int bitmapWidth = bitmap.getWidth();
	                 int bitmapHeight = bitmap.getHeight();
	                 bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, false);
	              }

	              try {
	                 // The image goes to a new temporary file in the activity's cache directory.
	                 // On IOException the failure is only logged, and the result is still returned
	                 // without an image path.
	                 File imageFile = File.createTempFile("barcodeimage", ".jpg", activity.getCacheDir());
	                 FileOutputStream imageStream = new FileOutputStream(imageFile);
	                 bitmap.compress(Bitmap.CompressFormat.JPEG, 100, imageStream);
	                 imageStream.close();
	                 imagePath = imageFile.getAbsolutePath();
	              } catch (IOException e) {
	                 Log.w("j", "Unable to create temporary file and store bitmap! " + e);
	              }
	           }

	           // The intent uses the zxing SCAN action and its extra keys, so a caller expecting
	           // that library's result layout can read it.
	           Intent intent = new Intent("com.google.zxing.client.android.SCAN");
	           intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
	           intent.putExtra("SCAN_RESULT", barcodeResult.result.getText());
	           Result decodeResult = barcodeResult.result;
	           intent.putExtra("SCAN_RESULT_FORMAT", decodeResult.getBarcodeFormat().toString());
	           byte[] rawBytes = decodeResult.getRawBytes();
	           // Raw bytes are added only when the decoder produced a non-empty array.
	           if (rawBytes != null && rawBytes.length > 0) {
	              intent.putExtra("SCAN_RESULT_BYTES", rawBytes);
	           }

	           // Each metadata extra is added only when the decoder reported that key.
	           Map<ResultMetadataType, Object> metadata = decodeResult.getResultMetadata();
	           if (metadata != null) {
	        	   ResultMetadataType extensionKey = ResultMetadataType.UPC_EAN_EXTENSION;
	              if (metadata.containsKey(extensionKey)) {
	                 intent.putExtra("SCAN_RESULT_UPC_EAN_EXTENSION", metadata.get(extensionKey).toString());
	              }

	              Number orientation = (Number)metadata.get(ResultMetadataType.ORIENTATION);
	              if (orientation != null) {
	                 int orientationValue = orientation.intValue();
	                 intent.putExtra("SCAN_RESULT_ORIENTATION", orientationValue);
	              }

	              String errorCorrectionLevel = (String)metadata.get(ResultMetadataType.ERROR_CORRECTION_LEVEL);
	              if (errorCorrectionLevel != null) {
	                 intent.putExtra("SCAN_RESULT_ERROR_CORRECTION_LEVEL", errorCorrectionLevel);
	              }

	              // Byte segments get one extra each, numbered in iteration order.
	              Iterable byteSegments = (Iterable)metadata.get(ResultMetadataType.BYTE_SEGMENTS);
	              if (byteSegments != null) {
	                 Iterator segments = byteSegments.iterator();

	                 while (segments.hasNext()) {
	                    intent.putExtra("SCAN_RESULT_BYTE_SEGMENTS_" + i, (byte[])segments.next());
	                    ++i;
	                 }
	              }
	           }

	           if (imagePath != null) {
	              intent.putExtra("SCAN_RESULT_IMAGE_PATH", imagePath);
	           }

	           // The result is set before closeAndFinish so the caller
	           // receives it.
	           activity.setResult(Activity.RESULT_OK, intent);
	            session.closeAndFinish();
	           break;
		           
       }
      } 
      
}
