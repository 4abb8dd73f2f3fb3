/*
 * Compresses, rescales and rotates image files on Android, routing JPEG through native calls on
 * NativeHelper and other formats through BitmapFactory decoding and Bitmap.compress. The public
 * CompressImage overloads validate their arguments and reach one private dispatcher, which picks
 * the engine from the source's upper-cased type and may post-process the output with native PNG
 * quantization or a second native JPEG pass. The Options instance is state shared by every path:
 * it holds quality, auto-rotation, maximum size, thumbnail settings and whether all output is
 * forced to JPEG. Image-size queries need a decompressor handle, which GetJpegImageInfo opens and
 * closes around each native call. Orientation comes from a hand-written Exif scan over JPEG bytes
 * or from ExifInterface over a path.
 */
package com.valrera.imagetookit;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageProcessor {

	private static final String TAG = ImageProcessor.class.getName();
	
	static{
		 // Runs once when the class is initialized and loads the two native libraries. Each load
		 // has its own try block, with log lines before and after it.
		 try {
			 Log.w(TAG, "before load valrera-jpeg");
			 System.loadLibrary("valrera-jpeg"); 
			 Log.w(TAG, "after load valrera-jpeg");
		}catch (Exception ex) {
			ex.printStackTrace();
		}
		 try {
			 Log.w(TAG, "before load valrera-png");
			 System.loadLibrary("valrera-png");              
			 Log.w(TAG, "after load valrera-png");
		}catch (Exception ex) {
			ex.printStackTrace();
		}
	  }

	
	/**
	 * Handle from tjInitDecompressor, passed to tjGetImageInfo; -1 means no handle is held.
	 */
	private int jpegDecID = -1;

	/**
	 * Every compress and resize path reads this object, so replacing it through setOptions changes
	 * how later calls on this instance behave.
	 */
	private Options options;
	
	public ImageProcessor(){
		options = new Options();
	}




    public Options getOptions() {
		return options;
	}

	public void setOptions(Options options) {
		this.options = options;
	}

	/**
     * Reads the whole image file into a byte array.
     * @param filename
     * @return
     * @throws IOException 
     * @throws FileNotFoundException 
     */
    public byte[] ReadImage(String filename) throws FileNotFoundException, IOException {
        File file = new File(filename);
        if (!file.exists()) {
            throw new FileNotFoundException("Image file not exist! filename: " + file.getAbsolutePath());
        }

        // The buffer is sized from the file length cast to int, and readFully must fill it
        // exactly, so the whole file ends up in memory.
        byte[] mbyte = new byte[(int) file.length()];
        try {
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            in.readFully(mbyte);
            in.close();
        }catch (FileNotFoundException e) {
            // Both catches rethrow the same exception type with the absolute path and the cause's
            // message appended.
            throw new FileNotFoundException("Image file not exist! filename: " 
                    + file.getAbsolutePath() + ". Msg:"+e.getMessage());
        }catch (IOException e) {
            throw new IOException("Image file read into stream error! filename: " 
                  + file.getAbsolutePath() + ". Msg:"+e.getMessage());
        }
        return mbyte;
    }	
    
	/**
	 * Walks JPEG marker segments from the first byte until it finds an APP1 segment holding Exif,
	 * then reads the TIFF header and the first IFD to find the orientation tag and map it to
	 * degrees. It returns 0 when there is no Exif segment, the data is malformed, or the
	 * orientation is not one of the four mapped values.
	 */
	public int GetImageRotation(byte[] jpegData){
		int startMarker = 0; /* Where the start of the marker is */
		int length = 0;
		int marker1;

		if (jpegData != null) {
			/* No support for jpgs without EXIF segments */
			while (startMarker + 3 < jpegData.length) {
				// Every segment has to start with 0xFF, otherwise stop scanning
				if ((jpegData[startMarker++] & 0xFF) != 0xFF) {
					break;
				}
				// Try to find the Marker byte
				marker1 = jpegData[startMarker++] & 0xFF;
				if (marker1 == 0xFF) { // padding byte, ignore it
					// startMarker has already stepped past this byte, so stepping back one makes
					// the next pass read it as the leading 0xFF; a run of fill bytes collapses
					// this way.
					startMarker--;// back to the second 0xFF;
					continue;
				}
				// SOI and TEM are standalone markers with no length field, so the scan continues
				// directly at the next byte.
				if (marker1 == 0xD8) { // Ignore SOI marker
					continue;
				}
				if (marker1 == 0x01) { // Ignore TEM marker
					continue;
				}
				// EOI and SOS both end the scan with length still 0, so the Exif block below is
				// skipped and the method returns 0.
				if (marker1 == 0xD9 /* End Of Image */) {
					break;
				}
				if (marker1 == 0xDA) /* Start OF Scan */{
					// image data follows, no more segments to scan
					break;
				}

				// The big-endian segment length counts its own two bytes but not the marker, so
				// startMarker, now at the length field, plus length lands on the next marker.
				length = pack(jpegData, startMarker, 2, false);
				// A length under 2, or one running past the buffer, is treated as corrupt and
				// yields 0 at once.
				if (length < 2 || startMarker + length > jpegData.length) {
					return 0;
				}

				// 225 is 0xE1, the APP1 marker, and length must cover the 2 length bytes plus the
				// 6-byte Exif identifier. On a match, startMarker moves to the TIFF header and
				// length becomes the bytes left in the segment.
				if (marker1 == 225 && length >= 8) {
					if (pack(jpegData, startMarker + 2, 4, false) == 0x45786966
							&& pack(jpegData, startMarker + 6, 2, false) == 0) {
						startMarker += 8; // After marker, length,
											// "Exif\0\0"
						length -= 8;
						break;
					}
				}

				// Every other segment is skipped whole. Resetting length here means any exit from
				// the loop other than the Exif match leaves length at 0.
				startMarker += length;
				length = 0;
			}

			/* Length is 0 if we didn't find Exif segment */
			/* Length should be big enough to contain at least a header,
			 * "MM" or "II" */
			if (length > 8) {
				/* Byte Order */
				int byteOrder = pack(jpegData, startMarker, 4, false);
				/**
				 * byteOrder == 0x49492A00 i.e II(intel) + 0x002a,
				 * byteOrder == 0x4d4d002a i.e MM(motorola) + 0x002a
				 */
				if (byteOrder == 0x49492A00 || byteOrder == 0x4d4d002a) {
					/*
					 * "I" for intel(LITTLE_ENDIAN); "M" for
					 * motorola(BIG_ENDIAN)
					 */
					boolean isLittleEndian = (byteOrder == 0x49492A00); // II
																		// =>
																		// Intel
					// offset of the first IFD
					int offset = pack(jpegData, startMarker + 4, 4,
							isLittleEndian) + 2;
					// The IFD offset is counted from the TIFF header, and the +2 skips the 2-byte
					// entry count, so startMarker lands on the first entry. The header itself is 8
					// bytes, hence a minimum of 10: an II header with offset 8 gives 10, the count
					// sits at header+8 and the first entry at header+10.
					if (offset < 10 || offset > length) {
						Log.e(TAG,"Invalid offset");
						return 0;
					}
					// After this step the tag count is the 2 bytes just behind startMarker, which
					// is why it is read at startMarker - 2.
					startMarker += offset;
					length -= offset;

					// read count of exif tags
					int tagCount = pack(jpegData, startMarker - 2, 2,
							isLittleEndian);

					// Each IFD entry is 12 bytes. The loop stops when the declared count runs out
					// or fewer than 12 bytes remain in the segment.
					while (tagCount-- > 0 && length >= 12) {
						int tagId = pack(jpegData, startMarker, 2,
								isLittleEndian);
						// 0x0112 is the Exif Orientation tag; the method returns on the first
						// match, even when the value maps to 0.
						if (tagId == 0x0112) {
							/*
							 * Orientation entry: 2 byte tag, 2 byte type,
							 * 4 byte count, 4 byte value
							 */
							int orientation = 0;
							// Orientation is a SHORT, so its value is the first 2 bytes of the
							// 4-byte value field at entry offset 8, read in the file's byte order.
							int orientationType = pack(jpegData,
									startMarker + 8, 2, isLittleEndian);
							// The ExifInterface constants are 1, 3, 6 and 8. Mirrored and
							// undefined values fall to default and give 0.
							switch (orientationType) {
							case ExifInterface.ORIENTATION_NORMAL:
								orientation = 0;
								break;
							case ExifInterface.ORIENTATION_ROTATE_180:
								orientation = 180;
								break;
							case ExifInterface.ORIENTATION_ROTATE_90:
								orientation = 90;
								break;
							case ExifInterface.ORIENTATION_ROTATE_270:
								orientation = 270;
								break;
							default:
								// default case,do nothing
							}
							return orientation;
						}
						// Moves to the next 12-byte entry and shrinks the remaining segment length
						// to match.
						startMarker += 12;
						length -= 12;
					}
				} else {
					// The first 4 bytes of the TIFF header must be II*\0 or MM\0*. Anything else
					// is logged and the method returns 0.
					Log.e(TAG,"Invalid byte order");
				}
			}
		}
		return 0;
	}
	
	/**
	 * Combines length bytes from offset into one int, first byte most significant. Big-endian
	 * walks forward; little-endian starts at the last byte and walks back. For bytes 12 34:
	 * big-endian gives 0x1234, little-endian 0x3412. The caller must keep offset through
	 * offset+length-1 inside the array, and with more than 4 bytes the earliest ones shift out.
	 */
	public int pack(byte[] bytes, int offset, int length, 
           boolean littleEndian){
        int step = 1;
        if (littleEndian) {
            offset += length - 1;
            step = -1;
        }

        int value = 0;
        while (length-- > 0) {
            // Masking with 0xFF stops sign extension; without it a byte 0xFF would OR in -1 and
            // fill every higher bit.
            value = (value << 8) | (bytes[offset] & 0xFF);
            offset += step;
        }
        return value;
    }
	
	/**
	 * Reads the orientation through ExifInterface on the file path. Undefined, normal and mirrored
	 * values give 0, as does any exception; an IOException's stack trace is printed first.
	 */
	public int GetImageRotation(String filename){
		int rotation = 0;
		try {
			ExifInterface exif;
			exif = new ExifInterface(filename);
			if(exif!=null){
				int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_UNDEFINED);
				switch (exifOrientation) {
			    	case ExifInterface.ORIENTATION_ROTATE_90: rotation = 90; break;
			    	case ExifInterface.ORIENTATION_ROTATE_180: rotation = 180; break;
			    	case ExifInterface.ORIENTATION_ROTATE_270: rotation = 270; break;
			    	default: break;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}catch (Exception e) {			
		}
		return rotation;
	}
	
	
	/**
	 * @param degrees 旋转角度
	 * @param bitmap
	 * @return
	 */
    public Bitmap RotateBitmap(int degrees, Bitmap bitmap) {
         // Rotates about the origin; createBitmap sizes the result to the rotated bounds, so 90
         // and 270 swap width and height, and filter true smooths the resampling. The source
         // bitmap is not recycled.
         Matrix matrix = new Matrix();
         matrix.postRotate(degrees);
         return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
	
	/**
	 * On any exception the handle is reset to -1.
	 */
	public void InitDecompressor(){
		try {
			jpegDecID = NativeHelper.tjInitDecompressor();
		} catch (Exception e) {
			jpegDecID = -1;
		}
	}
	
	public void DestroyDecompressor(){
		try {
			// The native destroy is called only when a handle is held; if it throws, the error is
			// logged and the handle reset to -1.
			if(jpegDecID!=-1)
			  NativeHelper.tjDestroy(jpegDecID);
		} catch (Exception e) {
			Log.e(TAG, "Release decompressor error!");
			jpegDecID = -1;
		}
	}
	
	/**
	 * Formats bytes 0 to 19 of src as two lowercase hex digits each, padding single digits with a
	 * 0 (0x0A gives "0a"); null or empty input returns null.
	 */
	public String bytesToHexString(byte[] src) {  
	    StringBuilder stringBuilder = new StringBuilder(""); 
	    if (src == null || src.length <= 0) {  
	        return null;  
	    }  
	    for (int i = 0; i < 20; i++) {  
	        int v = src[i] & 0xFF;  
	        String hv = Integer.toHexString(v);  
	        if (hv.length() < 2) {
	            stringBuilder.append(0);  
	        }  
	        stringBuilder.append(hv);  
	    }  
	    return stringBuilder.toString();  
	} 


	private byte[] CompressImage(byte[] srcJpgData, double scalingFactor) throws Exception{
		// Zero target sizes mean the factor alone drives the scale.
		return CompressImage(srcJpgData, scalingFactor, 0,0);
	}
  
	/**
	 * Derives a scale factor rounded up to a multiple of 1/8. An explicit positive factor takes
	 * priority; otherwise desired width, then desired height, is compared with the source JPEG's
	 * size. The data then goes to the native byte compressor with quality, optional Exif rotation
	 * and the sizes.
	 */
	private byte[] CompressImage(byte[] srcJpgData, double scalingFactor, int desiredWidth, int desiredHeight) throws Exception{
		byte[] destJpgData = null;
		try{
		   ImageInfo imageInfo = GetJpegImageInfo(srcJpgData);
		   int width = imageInfo.width;
		   int height = imageInfo.height;
			
		   if(scalingFactor > 0){//按比例缩放..
			// Rounding up to eighths: 0.3 gives ceil(2.4) = 3, so 0.375; 1.0 stays 1.0.
			scalingFactor = Math.ceil(scalingFactor*8)/8.0;
		   }else if(desiredWidth>0||desiredHeight>0){
				if(desiredWidth>0){
					// Example: width 1600 and desiredWidth 500 give 500/1600*8 = 2.5, ceil 3, so a
					// factor of 0.375 and a width near 600.
					scalingFactor = Math.ceil(desiredWidth/(double)width*8)/8.0;
				}else if(desiredHeight>0){
					scalingFactor = Math.ceil(desiredHeight/(double)height*8)/8.0;
				}
		   }
		   int rotation = 0;
		   if(options.isAutoRotate()){
		       rotation = GetImageRotation(srcJpgData);
		   }
  	       destJpgData = NativeHelper.tjCompressByByte(srcJpgData, srcJpgData.length, options.getQulity(), rotation,scalingFactor, desiredWidth, desiredHeight);
		}catch(Exception ex){
			// Any failure, including a size or native error, is rethrown wrapped in a plain
			// Exception.
			throw new Exception(ex);
		}
		return destJpgData;
	}
	
	/**
	 * Round-trips a Bitmap: it is encoded as JPEG at quality 100, passed through the byte
	 * compressor, then decoded into a new Bitmap. A failed encode or empty output returns null,
	 * and srcBitmap is left as it is.
	 */
	private Bitmap CompressImage(Bitmap srcBitmap, double scalingFactor) throws Exception{
        ByteArrayOutputStream outStream = new ByteArrayOutputStream(); 		
		if(!srcBitmap.compress(CompressFormat.JPEG, 100, outStream)){
			return null;
		}
        byte[] destJpgData = CompressImage(outStream.toByteArray(),scalingFactor);
		
        int destJpgDataLength = destJpgData.length;
        if(destJpgDataLength>0){
            return BitmapFactory.decodeByteArray(destJpgData, 0,destJpgDataLength);
        } else {
        	return null;
        }

	}
	
	private Bitmap CompressImage(Bitmap srcBitmap, int desiredWidth, int desiredHeight) throws Exception{
        ByteArrayOutputStream outStream = new ByteArrayOutputStream(); 		
		if(!srcBitmap.compress(CompressFormat.JPEG, 100, outStream)){
			return null;
		}
        // A factor of 0 makes the byte compressor derive the scale from desiredWidth or
        // desiredHeight.
        byte[] destJpgData = CompressImage(outStream.toByteArray(),0,desiredWidth,desiredHeight);
		
        int destJpgDataLength = destJpgData.length;
        if(destJpgDataLength>0){
            return BitmapFactory.decodeByteArray(destJpgData, 0,destJpgDataLength);
        } else {
        	return null;
        }

	}
	
	/**
	 * <pre>
	 * 压缩图片，缩放比例为1
	 * </pre>
	 * @param srcPath 源图路径
	 * @param destPath 目标图路径
	 */
	public ProcessResult CompressImage(String srcPath,String destPath) throws Exception{
		return CompressImage(srcPath, destPath, 1.0);
	}

	  /**
	   * A negative factor returns ret -1 without touching any file. A factor of 0 passes through,
	   * and since no target size is given the lower paths throw.
	   */
	  public ProcessResult CompressImage(String srcPath,String destPath, double scalingFactor) throws Exception{
			ProcessResult ret = new ProcessResult();
			if(scalingFactor<0){
				ret.ret = -1;
			}else{
				ret = CompressImage(srcPath, destPath, scalingFactor, 0,0);
			}
			return ret;
	  }

		  /**
		   * At least one positive dimension is required, otherwise ret is -1. Because 1.0 is
		   * passed as the factor, the lower paths keep it rather than deriving one from the sizes;
		   * the sizes reach only the native compressor.
		   */
		  public ProcessResult CompressImage(String srcPath,String destPath, int desiredWidth, int desiredHeight) throws Exception{
			ProcessResult ret = new ProcessResult();
			if(!(desiredWidth>0 || desiredHeight>0)){
				ret.ret = -1;
			}else{
				ret = CompressImage(srcPath, destPath, 1.0, desiredWidth,desiredHeight);
			}
		    return ret;
		  }

		  /**
		   * Checks the paths, that the source exists and the thumbnail settings, then picks the
		   * engine from the upper-cased file type. JPG and JPEG go to the native path. Other
		   * supported formats are re-encoded by the system path; PNG output not forced to JPEG is
		   * then quantized in place by native code, and output forced to JPEG is compressed again
		   * natively.
		   */
		  private ProcessResult CompressImage(String srcPath,String destPath, double scalingFactor, int desiredWidth, int desiredHeight) throws Exception{   
			ProcessResult ret = new ProcessResult();
			if(StringUtils.isBlank(srcPath) || StringUtils.isBlank(destPath)){
				throw new Exception("srcPath and destPath should not be empty!");
			}
	        if(!FileUtils.exists(srcPath)){
	            throw new Exception("File not exists or not a file! "+ srcPath);
	        }
	        // When a thumbnail is requested, its path and both maximum dimensions must be set,
	        // otherwise the call throws before any file is read.
	        if(options.isWriteBackThumbPic()){
	        	    if(StringUtils.isBlank(options.getThumbPicPath())
	        	    		|| options.getthumbPicMaxWidth()<=0
	        	    		|| options.getthumbPicMaxHeight() <= 0){
	        	    	throw new Exception("isWriteBackThumbPic true, but you havenot set the thumbPicPath or the thumbPicSize!");
	        	    }
	        }
	        String format = FileUtils.getFileType(srcPath);
	        format = format.toUpperCase();
	        if(StringUtils.isBlank(format) 
	        		|| !StringUtils.contains(FileUtils.SUPPORT_FORMAT, format)){
	        	throw new Exception("Image format not supported! " + srcPath +", format: "+format);
	        }
	        if(format.equals("JPG") 
	        		|| format.equals("JPEG")){
	        	ret = CompressJpegByNative(srcPath, destPath, scalingFactor, desiredWidth, desiredHeight, format);
	        }else{
	        	ret = CompressImageBySystem(srcPath, destPath, scalingFactor, desiredWidth, desiredHeight,format);
		        if (!StringUtils.isBlank(format) && format.equals("PNG") && !options.isAllCompressedIntoJpg() && ret.ret >= 0) {
	                if(!FileUtils.exists(destPath)){    
	                	ret.ret = -1;
	                	throw new Exception("Not found compressed image!");
	                }
					// quantize the png
	         		ret.ret = NativeHelper.nativePngQuantFile(destPath, destPath, options.getQulity());
		            if(options.isWriteBackThumbPic()){
		            	if(FileUtils.exists(options.getThumbPicPath())){
		            		ret.ret =  NativeHelper.nativePngQuantFile(options.getThumbPicPath(), options.getThumbPicPath(), options.getQulity());
		            	}else{
		            		ret.ret = -1;
		                	throw new Exception("Not found thumb image!");
		            	}
		            } 
		        } else if (!StringUtils.isBlank(format) && options.isAllCompressedIntoJpg() && ret.ret >= 0) {
					// The system output is compressed again in place. Passing "JPG" makes
					// CompressJpegByNative skip its own type lookup for destPath.
					ret = CompressJpegByNative(destPath, destPath, scalingFactor, desiredWidth, desiredHeight, "JPG");
		        } 
		    	// Any negative status from the system encoder or a post-processing step becomes an
		    	// exception.
		    	if(ret.ret < 0){
	    			throw new Exception("Compress image by System error!");
	    		}
		    	// The lengths are read only after all post-processing, so they describe the final
		    	// files.
		    	ret.destPicLength = FileUtils.getFileLength(destPath);
		    	ret.thumbPicLength = FileUtils.getFileLength(options.getThumbPicPath());
	        }
	        return ret;
		  }
		  
		  
		  public ProcessResult CompressJpegByNative(String srcPath,String destPath, double scalingFactor, int desiredWidth, int desiredHeight)  throws Exception{
			  // A null format makes the callee take the type from the source path.
			  return CompressJpegByNative(srcPath, destPath, scalingFactor, desiredWidth,desiredHeight,null);
		  }
		  
		  
		  /**
		   * Native JPEG path. It repeats the argument checks, then derives the factor as the
		   * byte-array version does, except that the file is read for its size only when no factor
		   * is given; with no factor and no size it throws. The native call receives ret, its
		   * return becomes ret, and a negative ret.ret throws.
		   */
		  private ProcessResult CompressJpegByNative(String srcPath,String destPath, double scalingFactor, int desiredWidth, int desiredHeight, String format)  throws Exception{   
				if(StringUtils.isBlank(srcPath) || StringUtils.isBlank(destPath)){
					throw new Exception("srcPath and destPath should not be empty!");
				}
		        if(!FileUtils.exists(srcPath)){
		            throw new Exception("File not exists or not a file! "+ srcPath);
		        }
		        if(options.isWriteBackThumbPic()){
		        	    if(StringUtils.isBlank(options.getThumbPicPath())
		        	    		|| options.getthumbPicMaxWidth()<=0
		        	    		|| options.getthumbPicMaxHeight() <= 0){
		        	    	throw new Exception("isWriteBackThumbPic true, but you havenot set the thumbPicPath or the thumbPicSize!");
		        	    }
		        }
		        if(StringUtils.isBlank(format)){
		            format = FileUtils.getFileType(srcPath);	
		        }
		        ProcessResult ret = new ProcessResult();
		        // The type is compared exactly with JPG and JPEG; anything else throws.
		        if(!StringUtils.isBlank(format) && (format.equals("JPG") 
		        		|| format.equals("JPEG"))){
		        	if(scalingFactor>0){
		        		scalingFactor = Math.ceil(scalingFactor*8)/8.0;
		        	}else if(desiredWidth>0||desiredHeight>0){
						int width = 0;
						int height = 0;
						ImageInfo imageInfo = GetJpegImageInfo(srcPath);
						width = imageInfo.width;
						height = imageInfo.height;
						if(desiredWidth>0){
							scalingFactor = Math.ceil(desiredWidth/(double)width*8)/8.0;
						}else if(desiredHeight>0){
							scalingFactor = Math.ceil(desiredHeight/(double)height*8)/8.0;
						}
					}else{
						throw new Exception("You should set scalingFactor or destWidth destHeight");
					}
		        	int rotation = 0;
		        	if(options.isAutoRotate()){
		        	    // Rotation comes from ExifInterface on the source path and is 0 when
		        	    // auto-rotate is off.
		        	    rotation = GetImageRotation(srcPath);
		        	}
		        	ret = NativeHelper.tjCompressByPath(srcPath,destPath, options.getQulity(), rotation,scalingFactor,desiredWidth, desiredHeight, options.getMaxWidth(), options.getMaxHeight(),
		        		options.isWriteBackThumbPic(),options.getThumbPicPath(),options.getthumbPicMaxWidth(), options.getthumbPicMaxHeight(),ret);
		        	if(ret.ret < 0){
		    			throw new Exception("CompressJpegByNative error!");
		    		}
		        }else{
		        	throw new Exception("CompressImageByNative format should be jpg format");
		        }
		        return ret;
		  }
	  
  public ProcessResult CompressImageBySystem(String srcPath,String destPath, double scalingFactor, int desiredWidth, int desiredHeight) throws Exception{
	   // A null format turns on autoDetectFormat, which changes the quality rules below.
	   return CompressImageBySystem(srcPath,destPath, scalingFactor, desiredWidth, desiredHeight,null);
  }
  
  /**
   * Decodes the source, derives a factor when none is given, scales within the maximum size,
   * optionally builds a thumbnail, writes both with Bitmap.compress, and recycles the bitmaps and
   * closes the streams in finally. Calls without a format write PNG/GIF at the options quality
   * with thumbnails at 20; calls with an explicit PNG/GIF format write both at 100; JPEG and WEBP
   * use the options quality and 20 in both cases.
   */
  private ProcessResult CompressImageBySystem(String srcPath,String destPath, double scalingFactor, int desiredWidth, int desiredHeight, String format) throws Exception{
	  try {
        if(StringUtils.isBlank(srcPath) || StringUtils.isBlank(destPath)){
		    throw new Exception("srcPath and destPath should not be empty!");
	    }
        if(!FileUtils.exists(srcPath)){
            throw new Exception("File not exists or not a file! "+ srcPath);
        }
        if(this.options.isWriteBackThumbPic()){
       	    if(StringUtils.isBlank(this.options.getThumbPicPath())
       	    		|| this.options.getthumbPicMaxWidth()<=0
       	    		|| this.options.getthumbPicMaxHeight() <= 0){
       	    	throw new Exception("isWriteBackThumbPic true, but you havenot set the thumbPicPath or the thumbPicSize!");
       	    }
        }
        boolean autoDetectFormat = false;
        if(StringUtils.isBlank(format)){
        	autoDetectFormat = true;
            format = FileUtils.getFileType(srcPath);	
        }
        if(StringUtils.isBlank(format)){
			throw new Exception("format is null!");
		}
        
        ProcessResult ret = new ProcessResult();
	    BitmapFactory.Options opts = new BitmapFactory.Options();
        Bitmap srcBitmap = null;
        Bitmap destBitmap = null;
        Bitmap thumbPic = null;
        FileOutputStream outFile = null;
    	FileOutputStream thumbFile = null;
	    try {
			// An exception during decoding returns the fresh result without throwing, while a null
			// or empty decode throws below.
			srcBitmap = BitmapFactory.decodeFile(srcPath,opts);
		} catch (Exception e) {
			return ret;
		}
	    if (srcBitmap == null || srcBitmap.isRecycled() || srcBitmap.getWidth()<=0 || srcBitmap.getHeight()<=0) {
			throw new Exception("Image read failed or corrupted!");
		}
	    // The factor is derived only when none is given, from the decoded width first and then the
	    // height, using the same 1/8 rounding; 1000 px wide with desiredWidth 300 gives
	    // ceil(2.4)/8 = 0.375.
	    if(scalingFactor <= 0 && (desiredWidth>0 || desiredHeight>0)){
	    	int width = srcBitmap.getWidth();
			int height = srcBitmap.getHeight();
			if (desiredWidth > 0) {
				scalingFactor = Math.ceil(desiredWidth/(double)width*8)/8.0;
			} else if (desiredHeight > 0) {
				scalingFactor = Math.ceil(desiredHeight/(double)height*8)/8.0;
			}
		}else if(scalingFactor <= 0 ){
			throw new Exception("You should set scalingFactor or destWidth destHeight");
		}
	    if (format.equals("JPG") || format.equals("JPEG")) {
			opts.inPreferredConfig = Bitmap.Config.RGB_565;
		} else if (format.equals("PNG") || format.equals("GIF")) { 
			if(autoDetectFormat){
				opts.inPreferredConfig = Bitmap.Config.ARGB_4444;
			}else {
				opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
			}
        } else{
        	opts.inPreferredConfig = Bitmap.Config.RGB_565;
        }
	     
	    // A thumbnail is written when one is requested and either the format was auto-detected or
	    // output is not forced to JPEG.
	    boolean needWriteBackThumbPic = false;
        if((options.isWriteBackThumbPic() && autoDetectFormat) 
        		|| (options.isWriteBackThumbPic() && !this.options.isAllCompressedIntoJpg())
        		){
        	needWriteBackThumbPic = true;
        }
    	try{
			     destBitmap = resizeBitmap(srcBitmap, scalingFactor, options.getMaxWidth(), options.getMaxHeight());
			     ret.width =destBitmap.getWidth();
			     ret.height =destBitmap.getHeight();
			     if(needWriteBackThumbPic){
			    	// The thumbnail is made from the already resized image with factor 1, so only
			    	// the thumbnail limits shrink it.
			    	thumbPic = resizeBitmap(destBitmap, 1, options.getthumbPicMaxWidth(), options.getthumbPicMaxHeight());
			    	ret.thumbWidth =thumbPic.getWidth();
			    	ret.thumbHeight =thumbPic.getHeight();
			     }
			     
		        // Opening the stream creates or truncates destPath. From here on, an exception
		        // sets ret to -1 instead of throwing.
		        outFile = new FileOutputStream(destPath);
		        if(needWriteBackThumbPic){
		            thumbFile = new FileOutputStream(options.getThumbPicPath());
		        }
			    // Choose the output format and quality
			    CompressFormat cformat = CompressFormat.JPEG;
			    if (format.equals("JPG") || format.equals("JPEG")) {
			    	cformat = CompressFormat.JPEG;
			    	destBitmap.compress(cformat, options.getQulity(), outFile);
			    	if(needWriteBackThumbPic){
			    		if(thumbFile!=null){
			    		    thumbPic.compress(cformat, 20, thumbFile);
			    		}
			    	}
			    } else if (format.equals("PNG") || format.equals("GIF")) { 
			    	// PNG and GIF sources are written as PNG unless all output is forced to JPEG;
			    	// in that case cformat stays JPEG. Bitmap cannot encode GIF.
			    	if(!options.isAllCompressedIntoJpg()){
			    		cformat = CompressFormat.PNG;
			        } 
			    	if(autoDetectFormat){
						destBitmap.compress(cformat,options.getQulity(), outFile);
					}else {
					    destBitmap.compress(cformat,100, outFile);
					}
			        
			        if(needWriteBackThumbPic){
			        	if(thumbFile!=null){
			        		if(autoDetectFormat){
								thumbPic.compress(cformat,20, thumbFile);
							}else {
							    thumbPic.compress(cformat,100, thumbFile);
							}
			        	} 
			        }
		        } else if (format.equals("WEBP")) {
		        	// WEBP follows the same rule: it stays WEBP unless all output is forced to
		        	// JPEG.
		        	if(!options.isAllCompressedIntoJpg()){
		        	   cformat = CompressFormat.WEBP;
		        	} 
		        	destBitmap.compress(cformat, options.getQulity(), outFile);
		        	if(needWriteBackThumbPic){
		        		if(thumbFile!=null){
		        		    thumbPic.compress(cformat, 20, thumbFile);
		        		}
		        	}
		        } else {
		            // Default is jpeg
		        	destBitmap.compress(CompressFormat.JPEG, options.getQulity(), outFile);
		        	ret.destPicLength = FileUtils.getFileLength(destPath);
		        	if(needWriteBackThumbPic){
		        		if(thumbFile!=null){
		        		    thumbPic.compress(CompressFormat.JPEG, 20, thumbFile);
		        		}
		        	}
		        }
			    // Only auto-detected calls fill in the lengths here; the dispatcher fills them
			    // itself after its post-processing.
			    if(autoDetectFormat){
					ret.destPicLength = FileUtils.getFileLength(destPath);
					ret.thumbPicLength = FileUtils.getFileLength(options.getThumbPicPath());
				}
    		// Status 1 marks success; the dispatcher treats any status >= 0 as usable.
    		ret.ret = 1;
        }catch(Exception e){
        	ret.ret = -1;
        }finally{
        	 // Each bitmap is recycled only when present and not yet recycled. This runs on both
        	 // success and failure, before the streams are closed.
        	 if (srcBitmap != null && !srcBitmap.isRecycled()) {
			     srcBitmap.recycle();
	         }
        	 if(destBitmap != null && !destBitmap.isRecycled()){
        		 destBitmap.recycle();
        	 }
        	 if (thumbPic != null && !thumbPic.isRecycled()) {
        		 thumbPic.recycle();
	         }
    		// Flush and close errors are printed and ignored, so they do not change ret.
    		try {
        		if(outFile!=null){
        		    outFile.flush();
					outFile.close();
        		}
        		 if(thumbFile!=null){
        			 thumbFile.flush();
        			 thumbFile.close();
        		 }
	        } catch (IOException e) {
	    	    e.printStackTrace();
	        }  
        }
        return ret;
	  }  catch(Exception e){
		throw e;
	 }
   }
  
  /**
   * Leaves a bitmap under both limits untouched and returns the same object. Otherwise it scales
   * by the factor, and if a side still exceeds its limit, it fits the dominant side to that limit
   * and keeps the aspect ratio with integer division. Example: 4000x3000, factor 0.5, limits
   * 1280x1280 give 2000x1500, which is too big; 3.125 >= 2.34, so the result is 1280x960.
   */
  public Bitmap resizeBitmap(Bitmap srcBitmap, double scalingFactor, int maxWidth, int maxHeight){
	  int width = srcBitmap.getWidth();
	  int height = srcBitmap.getHeight();
	  if(width >= maxWidth || height >=maxHeight){
		int desiredWidth =  (int) (width * scalingFactor);
		int desiredHeight = (int) (height *scalingFactor) ;
		if(desiredWidth > maxWidth || desiredHeight >maxHeight){
			// The side with the larger ratio to its limit is pinned to that limit, which keeps the
			// other side within its own limit.
			if((double)width/maxWidth >= (double)height/maxHeight ){
				desiredWidth = maxWidth;
				desiredHeight = (maxWidth * height) / width;
				srcBitmap = Bitmap.createScaledBitmap(srcBitmap,
						desiredWidth, desiredHeight, false);
				
			}else{
				desiredHeight = maxHeight;
				desiredWidth = (maxHeight * width ) /height ;
				srcBitmap = Bitmap.createScaledBitmap(srcBitmap,
						desiredWidth, desiredHeight, false);
			}
		}else{
			srcBitmap = Bitmap.createScaledBitmap(srcBitmap,
					desiredWidth, desiredHeight, false);
		}
	  }
	  return srcBitmap;
  }
  
	/**
	 * <pre>
	 * 通过Bitmap 旋转图片...
	 * </pre>
	 * @param srcJpgFullPath 源文件全路径
	 * @param destJpgFullPath 目标文件全路径
	 * @return 成功：旋转角度；-1：不需旋转或失败
	 */
	public int RotateImageByBitmap(String srcJpgFullPath, String destJpgFullPath){
		// Rotates only when the Exif orientation is 90, 180 or 270, writing a quality-100 JPEG to
		// the destination and returning the degrees. With no rotation, -1 is returned and no file
		// is written; any exception also gives -1. Both bitmaps are recycled in finally.
		int re = 0;
		int degrees = GetImageRotation(srcJpgFullPath);
		
		if(degrees>0){
			Bitmap srcBitmap = null;    
			Bitmap destBitmap = null;
			 BitmapFactory.Options opts = new BitmapFactory.Options();
			 opts.inPreferredConfig = Bitmap.Config.RGB_565;
			 try{
			   srcBitmap = BitmapFactory.decodeFile(srcJpgFullPath,opts);
			   destBitmap = RotateBitmap(degrees,srcBitmap);
			   FileOutputStream outFile = new FileOutputStream(destJpgFullPath);
			   destBitmap.compress(CompressFormat.JPEG, 100, outFile);
	           outFile.flush();
	           outFile.close();
			   re = degrees;
			 }catch (Exception e) {
				re = -1;
			 }finally{			   
				if (srcBitmap != null && !srcBitmap.isRecycled()) {  
					srcBitmap.recycle();  
				 }
				if (destBitmap != null && !destBitmap.isRecycled()) {  
					destBitmap.recycle();  
				 } 
			 }
		}else{
			re =  -1;
		}
		return re;
	}
   
  public ImageInfo GetJpegImageInfo(String filename) throws Exception{
  	try {
  		// Reads the whole file, then queries its size through the byte-array overload; any failure
  		// is wrapped.
  		byte[] srcJpgData = ReadImage(filename);
  		return GetJpegImageInfo(srcJpgData);
  	} catch (Exception e) {
  		throw new Exception(e);
  	}
  }
  
  public ImageInfo GetJpegImageInfo(FileInputStream stream) throws Exception {
      try {
          // The buffer is sized from stream.available() and filled by one read before delegating.
          byte[] source = new byte[stream.available()];
          stream.read(source);
          return GetJpegImageInfo(source);
      } catch (IOException e) {
          throw new Exception(e);
      }
  }
  
  public ImageInfo GetJpegImageInfo(byte[] jpegSourceData) throws Exception{
  	try{
  		// Opens a decompressor handle for this query only; the finally closes it even when the
  		// native call throws.
  		InitDecompressor();
		return NativeHelper.tjGetImageInfo(jpegDecID, jpegSourceData, jpegSourceData.length, new ImageInfo());
  	}catch (Exception e) {
  		Log.e(TAG,"Get image info error!");
  		throw new Exception(e);
	}finally{
		DestroyDecompressor();
	}
  }
	
}
