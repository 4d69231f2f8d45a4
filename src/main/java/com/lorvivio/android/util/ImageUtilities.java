/*
 * Downloads, caches, decodes and rescales bitmaps. Cache files are named from the URL's hashCode
 * plus ".png" in a caller-given directory. loadImage decodes such a file when it exists and
 * otherwise fetches through load, which never writes the file; only save stores a download, so
 * callers must pass it the same path that getCacheImagePath builds. scaleImage and decodeFile
 * first read only the image bounds, then decode with an inSampleSize to limit memory. createBitmap
 * redraws a source region through an optional matrix with a stroke margin.
 */
package com.lorvivio.android.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ImageUtilities {

	/**
	 * Tag passed to AndroidUtils.onError for every error reported here.
	 */
	private static final String TAG = "ImageUtilities";
	
	private static final boolean FLAG_DECODE_BITMAP_WITH_SKIA = false;

	/**
	 * Antialiasing plus bitmap filtering smooths the scaled draws in createBitmap and scaleImage;
	 * one static instance is shared by all calls.
	 */
	private static final Paint SCALE_PAINT = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	/**
	 * Compared by equality in scaleImage; any matchDimension other than MATCH_SMALLER_DIMENSION
	 * takes the larger-dimension path.
	 */
	public static int MATCH_SMALLER_DIMENSION = 1;
	public static int MATCH_LARGER_DIMENSION = 2;
	
	/**
	 * dir is joined directly to the hash, so it needs its own trailing separator: dir "/cache/"
	 * and a URL hashing to -42 give "/cache/-42.png". Different URLs with equal hash codes map to
	 * the same file.
	 */
	public static String getCacheImagePath(String url, String dir) {
		StringBuilder builder = new StringBuilder();
        builder.setLength(0);
    	builder.append(dir).append(url.hashCode()).append(".png");
        return builder.toString();
    }
	/**
	 * Produces the same name as getCacheImagePath without the directory, so both point at one
	 * cache entry.
	 */
	public static String getCacheImageFileName(String url) {
		StringBuilder builder = new StringBuilder();
    	builder.append(url.hashCode()).append(".png");
        return builder.toString();
	}	
	/**
	 * The result of delete is ignored, so a missing file is a silent no-op.
	 */
	public static void deleteCachedImage (String url, String dir) {
		File file = new File(getCacheImagePath(url, dir));
		file.delete();
	}
	
	public static Bitmap load(String url) {
		return load(url, null);
	}
	
	/**
	 * Returns null on a non-200 status, on an IOException, or when the bytes are not a decodable
	 * image; a non-null cookie is sent as the "cookie" header.
	 */
	public static Bitmap load(String url, String cookie) {
        HttpEntity entity = null;
        Bitmap bitmap = null;
        InputStream is = null;
        OutputStream os = null;
        try {
            HttpGet request = new HttpGet(url);
            if (cookie != null) {
            	request.setHeader("cookie", cookie);
            }
            
            HttpResponse response = HttpManager.execute(request);
            if (response.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK) {
                return bitmap;
            }
            entity = response.getEntity();
            is = entity.getContent();

            // The whole body is held in memory before decoding, so image size is bounded only by
            // the heap.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            os = new BufferedOutputStream(baos, IOUtilities.IO_BUFFER_SIZE);
            IOUtilities.copy(is, os);
            // Without this flush the BufferedOutputStream could keep the last bytes, and
            // toByteArray would return a truncated image.
            os.flush();
            byte[] bmData = baos.toByteArray();
            
            bitmap = BitmapFactory.decodeByteArray(bmData, 0, bmData.length);
            
        } catch (IOException e) {
        	AndroidUtils.onError(TAG, e);
        } finally {
        	IOUtilities.closeStream(is);
            IOUtilities.closeStream(os);
        	// Consuming the entity releases the response's resources even when the copy failed
        	// part way.
        	if (entity != null) {
        		try {
					entity.consumeContent();
				} catch (IOException e) {
					AndroidUtils.onError(TAG, e);
				}
        	}        	
        }
        
    	return bitmap;
	}
	
	/**
	 * A cache hit decodes the file; a miss downloads through load but does not store the result.
	 */
	public static Bitmap loadImage(String url, String dir) {
		Bitmap bitmap = null;
		File file = new File(getCacheImagePath(url, dir));
		if (file.exists()) {
	    	InputStream is = null;
			try {
				is = new FileInputStream(file);
				bitmap = BitmapFactory.decodeStream(is, null, null);
			} catch (FileNotFoundException e) {
				return bitmap;
			} finally {
				IOUtilities.closeStream(is);
			}
		} else {
			bitmap = load(url);
		}
		return bitmap;
	}
	
	/**
	 * A limit of 0 means no size limit.
	 */
	public static void save(String url, String file) {
		save(url, file, 0);
	}

	/**
	 * Uses HttpURLConnection with 20-second timeouts and overwrites any existing file. The size
	 * check relies on the Content-Length header, which reads -1 when absent and so passes.
	 * Failures are printed and reported but not returned.
	 */
	public static void save1(String url, String file, long sizeLimit) { 
	    try {
	        URL imageUrl = new URL(url);
	        HttpURLConnection conn = (HttpURLConnection)imageUrl.openConnection();
	        conn.setConnectTimeout(20000);
	        conn.setReadTimeout(20000);
	        conn.setInstanceFollowRedirects(true);
	        
			if (sizeLimit > 0) {
		        // Reading the content length makes the connection send its request.
		        int contentLength = conn.getContentLength();
				if (contentLength > sizeLimit) {
					return;
				}
			}	        
	    	
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
		        InputStream is = (InputStream)imageUrl.getContent();
		        if (is != null) {
		        	FileOutputStream fos = new FileOutputStream(file);
		            try {
			        	byte[] buf = new byte[IOUtilities.IO_BUFFER_SIZE];
			            int ch;
			            while ((ch = is.read(buf)) != -1) {
			            	fos.write(buf, 0, ch);
			            }
			        } catch (Exception e) {
			        	// a failed read stops the copy and leaves no truncated file; the streams are
			        	// still closed below and the error is reported
			        	new File(file).delete();
			        	throw e;
			        } finally {
		        		is.close();
		                fos.flush();
		                fos.close();
			        }
		        }
			}
 
	    } catch(Exception e) {
	    	e.printStackTrace();
	    	AndroidUtils.onError(TAG, e);
	    }
	}

	/**
	 * An existing file counts as success and is never replaced; a failed download leaves none.
	 * sizeLimit <= 0 disables the limit. An unknown length reports -1 and passes. Any exception
	 * yields false.
	 */
	public static boolean save(String url, String file, long sizeLimit) {
		// A null URL fails at once without touching the network or the file.
		if (url == null) return false;
		
		DefaultHttpClient httpClient = null;
		try {

			File outputFile = new File(file);
			if (outputFile.exists()) {
				return true;
			}
			
			// Both the connect and the read timeouts are 3 seconds, far shorter than in save1.
			HttpGet httpGet = new HttpGet(url);
			HttpParams httpParameters = new BasicHttpParams();
			// Set the timeout in milliseconds until a connection is established.
			// The default value is zero, that means the timeout is not used. 
			int timeoutConnection = 3000;
	        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
	        // Set the default socket timeout (SO_TIMEOUT) 
	        // in milliseconds which is the timeout for waiting for data.
	        int timeoutSocket = 3000;
	        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			
	        httpClient = new DefaultHttpClient(httpParameters);
			BasicHttpResponse httpResponse = (BasicHttpResponse)httpClient.execute(httpGet);
			
			int status = httpResponse.getStatusLine().getStatusCode();
			// Any status but 200 fails, and the finally block still shuts the client down.
			if(status != HttpStatus.SC_OK) {
				return false;
			}
			
			HttpEntity entity = httpResponse.getEntity();
			if (entity == null) {
				return false;
			}
			
			if (sizeLimit > 0) {
				long contentLength = entity.getContentLength();
				if (contentLength > sizeLimit) {
					return false;
				}
			}
	        
			InputStream httpStream = entity.getContent();
			FileOutputStream fileStream = new FileOutputStream(outputFile);
			BufferedInputStream inputStream = new BufferedInputStream(httpStream);
			try {
				byte[] cByte = new byte[IOUtilities.IO_BUFFER_SIZE];
				int bytes;
				while ((bytes = inputStream.read(cByte)) != -1) {
					fileStream.write(cByte, 0, bytes);
				}
			} catch (IOException e) {
				// The partly written file is removed, then the exception reaches the outer catch,
				// which reports it and returns false.
				outputFile.delete();
				throw e;
			} finally {
				inputStream.close();
				fileStream.flush();
				fileStream.close();
			}
			
			return true;
			
		} catch (Exception e) {
			AndroidUtils.onError(TAG, e);
		} finally {
			// releases the connection, also when the body was not read
			if (httpClient != null) httpClient.getConnectionManager().shutdown();
		}
		
		return false;
	}

	/**
	 * Copies the width x height region at (x, y) of source into a new ARGB_8888 bitmap. Without a
	 * matrix and with strokeWidth 4, a 100x50 region gives a 104x54 bitmap, or 104x52 when
	 * reduceAlphaOnClip is set, since only half the stroke is added below. A non-identity matrix
	 * sizes the bitmap from the mapped bounds instead.
	 */
	public static Bitmap createBitmap(Bitmap source, int x, int y, int width, int height, Matrix m, float strokeWidth, boolean reduceAlphaOnClip, Paint clipPaint) {
	    int sourceWidth = width;
	    int sourceHeight = height;

	    Canvas canvas = new Canvas();
	    canvas.translate(strokeWidth / 2.0f, strokeWidth / 2.0f);

	    Rect srcR = new Rect(x, y, x + width, y + height);
	    RectF dstR = new RectF(0.0f, 0.0f, width, height);

	    Bitmap bitmap;
	    if (m != null && !m.isIdentity()) {
	    	RectF deviceR = new RectF();
	        // The destination rectangle mapped through m gives the bounding box of the transformed
	        // region; rounding its width and height sets the bitmap size.
	        m.mapRect(deviceR, dstR);

	        sourceWidth = Math.round(deviceR.width());
	        sourceHeight = Math.round(deviceR.height());

	        bitmap = Bitmap.createBitmap((int) strokeWidth + sourceWidth,
	        		(int) (reduceAlphaOnClip ? strokeWidth / 2.0f : strokeWidth) + sourceHeight,
	                Bitmap.Config.ARGB_8888);
	        
	        // Shifting by the box's left and top moves transformed content that would start at
	        // negative coordinates back onto the bitmap.
	        canvas.translate(-deviceR.left, -deviceR.top);
	        canvas.concat(m);
	    } else {
	    	bitmap = Bitmap.createBitmap((int) strokeWidth + sourceWidth,
	    			(int) (reduceAlphaOnClip ? strokeWidth / 2.0f : strokeWidth) + sourceHeight,
	                Bitmap.Config.ARGB_8888);
	    	// clipPaint is dropped here, so it only fills a background when a real transform is
	    	// applied.
	    	clipPaint = null;
	    }

	    canvas.setBitmap(bitmap);        
	    if (clipPaint != null) canvas.drawRect(0.0f, 0.0f, width, height, clipPaint);
	    canvas.drawBitmap(source, srcR, dstR, SCALE_PAINT);

	    return bitmap;
	}
	
	/**
	 * Returns null when the image is narrower than minWidth or shorter than minHeight; a minimum
	 * of 0 or less is ignored. It throws IOException when the full decode fails.
	 */
	public static Bitmap scaleImage(String file, int width, int height, int minWidth, int minHeight, int matchDimension) throws IOException {
		Bitmap bitmap = null;
		// Load the image information only.
		BitmapFactory.Options bitmapOpts = new BitmapFactory.Options();
		bitmapOpts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file, bitmapOpts);
		int originalWidth = bitmapOpts.outWidth;
		int originalHeight = bitmapOpts.outHeight;

		if (minWidth > 0 && originalWidth < minWidth) {
			return bitmap;
		}
		
		if (minHeight > 0 && originalHeight < minHeight) {
			return bitmap;
		}
		
		bitmapOpts = new BitmapFactory.Options();
		float scaledWidth = 0;
		float scaledHeight = 0;
		if (originalWidth > width || originalHeight > height) {
			// Each value is an original size divided by the target size. For 1000x500 into 200x200
			// the ratios are 5 and 2.5: matching the smaller dimension takes 5 and gives 200x100,
			// while the other mode takes 2.5 and gives 400x200.
			float verticalScale = (float)originalWidth / width;
			float horizontalScale = (float)originalHeight / height;
			float scale;
			if (matchDimension == MATCH_SMALLER_DIMENSION) {
				scale = Math.max(verticalScale, horizontalScale);
			}
			else {
				scale = Math.min(verticalScale, horizontalScale);
			}
			scaledWidth = originalWidth / scale;
			scaledHeight = originalHeight / scale;
			// The truncated ratio becomes the sample size, 5 or 2 in the example; BitmapFactory
			// rounds it down to a power of two, and the exact size comes from the redraw below.
			bitmapOpts.inSampleSize = scale > 1 ? (int)scale : 1;
		}
		else {
			// original image is less than the desired scaled width/height
	        scaledWidth = width;
	        scaledHeight = height;
	        bitmapOpts.inSampleSize = 1;
		}
		bitmap = BitmapFactory.decodeFile(file, bitmapOpts);
		if (bitmap == null) {
			throw new IOException("Cannot decode file: " + file);
		}		
		
		// An image equal to the box in one dimension, such as 200x150 in a 200x200 box, arrives
		// from the else branch and is drawn at 200x200.
		if (originalWidth >= width || originalHeight >= height) {
	        if (scaledHeight > 0 && scaledWidth > 0) {
	        	// Create a new image scaled to the desired user coordinate space...
	        	Bitmap modifiedImage = Bitmap.createBitmap(Math.round(scaledWidth), Math.round(scaledHeight), Bitmap.Config.ARGB_8888);
	        	Canvas resampledImage = new Canvas(modifiedImage);
        	
	        	resampledImage.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
	        			new Rect(0, 0, Math.round(scaledWidth), Math.round(scaledHeight)), SCALE_PAINT);
	        	// The intermediate decode is recycled once drawn, so only the resampled copy is
	        	// returned.
	        	bitmap.recycle();
	        	bitmap = modifiedImage;
			}
		}
		
		return bitmap;
	}
	
	public static void recycleImageView(ImageView iv) {
		// The bitmap is recycled while the drawable stays attached to the view, so the caller has
		// to replace it before the view draws again.
		if (iv != null && iv.getDrawable() instanceof BitmapDrawable) {
			((BitmapDrawable)iv.getDrawable()).getBitmap().recycle();
		}
	} 	
	
	/**
	 * Returns null when the file does not exist or cannot be opened. When scale is false the file
	 * is decoded at full size; otherwise bounds are read first and a power-of-two sample size is
	 * chosen.
	 */
	public static Bitmap decodeFile(File f, boolean scale){
        Bitmap b = null;
        if (null != f && !f.exists())
            return b;
        InputStream in = null;
        try {
            //Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            if (scale == false) {
            	b = BitmapFactory.decodeStream(in = new FileInputStream(f));

            } else {
            	BitmapFactory.decodeStream(in = new FileInputStream(f), null, o);
            	// The bounds stream is closed here because the stream variable is reassigned to a
            	// new one; the finally block closes only the last.
            	IOUtilities.closeStream(in);
    
	            //Find the correct scale value. It should be the power of 2.
	            final int REQUIRED_SIZE = 70;
	            int width_tmp = o.outWidth, height_tmp = o.outHeight;
	            int scale_value = 1;
	            // Halving continues while both halves stay at least 70 pixels. For 1000x600 the
	            // sizes are 500x300, 250x150, then 125x75, and the loop stops because 62 is below
	            // 70, leaving a sample size of 8.
	            while(true){
	                if(width_tmp/2 < REQUIRED_SIZE || height_tmp/2 < REQUIRED_SIZE) {
	                    break;
	                }
	                width_tmp /= 2;
	                height_tmp /= 2;
	                scale_value *= 2;
	            }
	            
	            //Decode with inSampleSize
	            BitmapFactory.Options o2 = new BitmapFactory.Options();
	            o2.inSampleSize = scale_value;
	            b = BitmapFactory.decodeStream(in = new FileInputStream(f), null, o2);
            }

        } catch (FileNotFoundException e) {
        	AndroidUtils.onError(TAG, e);
        } finally {
        	IOUtilities.closeStream(in);
        }
        return b;
	}	    
		
	/**
	 * The filter flag is false, so scaling uses nearest-neighbour sampling without smoothing; the
	 * context's resources set the drawable's density.
	 */
	public static Drawable resize(Context context, Bitmap bitmap, int width, int height){
			//creamos una imagen duplicada de la original, pero con el ancho y alto indicados
			Bitmap bitmapOrig = Bitmap.createScaledBitmap(bitmap, width, height, false);
			//pasamos el bitmap a un drawable
			Resources resource = context.getResources();
			return new BitmapDrawable(resource, bitmapOrig);
	}
	
}
