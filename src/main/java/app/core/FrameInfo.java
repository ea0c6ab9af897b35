/*
 * Holds a frame's detector, stamp, parameters and an extra value, with static helpers for frame
 * pixels. The helpers cover reading a checked pixel region through the frame's detector, counting
 * endpoint-pair keys, and comparing two equal-size pixel crops under loose or strict tolerances.
 */
package app.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

public final class FrameInfo {
   
   public Object detector;
   
   public long stamp;
   
   public Object params;
   
   public Object extra;
   
   /**
    * Returns the region's pixels or null; the fields are cast, so detector must be a PixelReader
    * and params a ProcessingParams.
    */
   public static int[] runDetector(FrameInfo frameInfo,PixelRegion region) {
      
      final PixelReader detector=(PixelReader) frameInfo.detector;
      if(detector==null) return null;
      
      double x=region.x;
      if(!Double.isFinite(x)) return null;
      
      double y=region.y;
      if(!Double.isFinite(y)) return null;
      
      double width=region.width;
      if(!Double.isFinite(width)) return null;
      
      double height=region.height;
      if(!Double.isFinite(height)) return null;
      
      // Origin must be non-negative and each side at least one pixel, so a 0.5-wide region is
      // rejected.
      if(x<0||y<0||width<1||height<1) return null;
      
      final ProcessingParams params=(ProcessingParams) frameInfo.params;
      // The region must fit the frame size in params; x=10 with width=20 needs params.width of at
      // least 30.
      if(x+width>params.width) return null;
      if(y+height>params.height) return null;
      
      // Only whole-number values pass: 3.0 is accepted, 3.5 is not.
      if(x!=Math.rint(x)||y!=Math.rint(y)||width!=Math.rint(width)||height!=Math.rint(height)) return null;
      
      final double pixelCount=width*height;
      // Caps a read at 65536 pixels, e.g. 256 by 256; 257 by 256 returns null.
      if(pixelCount>65536)return null;
      
      try {
         int[] array=detector.readPixels(region);
         // A result of the wrong length is discarded, and read failures, including running out of
         // memory, also end in null.
         if(array.length==(int)(width*height)) {
            return array;
         }
      } catch(RuntimeException|OutOfMemoryError runtimeException)
      {
      
      }
      
      return null;
   }
   
   /**
    * Counts pairs per key, using the first key when firstkey is true and the second otherwise; an
    * empty list yields an empty map.
    */
   public static HashMap countByKey(ArrayList items,boolean firstkey) {
      
      final HashMap<ChatRoomKey, Integer> estimatedCounts=new HashMap<>();
      
      Iterator iterator=items.iterator();
      while(iterator.hasNext()) {
         
         final EndpointPair k=(EndpointPair) iterator.next();
         ChatRoomKey key;
         
         if(firstkey) {
            key=k.first;
         } else {
            key=k.second;
         }
         
         // Each pair contributes 1, combined with any existing count through IntSumOperator.
         estimatedCounts.merge(key,1,new IntSumOperator());
      }
      
      return estimatedCounts;
   }
   
   /**
    * True when two same-size crops have few enough differing pixels; strong mode tightens the
    * limits and rejects any large channel gap, while loose mode first removes a small uniform
    * brightness offset.
    */
   public static boolean patchesMatch(ItemCrop itemCrop,ItemCrop itemCrop2,boolean strongMatch) {
      
      final int width=itemCrop.width;
      final int width2=itemCrop2.width;
      if(width!=width2) return false;
      final int height=itemCrop.height;
      final int height2=itemCrop2.height;
      
      if(height!=height2) return false;
      
      final int[] pixels=itemCrop.pixels;
      final int[] pixels2=itemCrop2.pixels;
      
      // Median channel difference over an 8x8 sample grid, used as a brightness offset
      int offset=0;
      if(!strongMatch) {
         int elementCountPerChannel=8;
         int gridDimensions=elementCountPerChannel*elementCountPerChannel;
         int offsets=0;
         int[] differences=new int[gridDimensions*3];
         
         for(int row=0;row<elementCountPerChannel;row++) {
            
            for(int column=0;column<elementCountPerChannel;column++) {
               
               // Spreads eight samples from first to last column; with width 50, column 7 maps to
               // 7*49/7=49.
               int sampleX=column*(width2-1)/(elementCountPerChannel-1);
               int sampleY=row*(height2-1)/(elementCountPerChannel-1);
               int sampleIndex=sampleY*width2+sampleX;
               
               // Only the low three bytes of each pixel are compared; the top byte is ignored
               // throughout.
               for(int channel=0;channel<3;channel++){
                  
                  int referenceChannel=(pixels2[sampleIndex]>>(channel*8))&255;
                  int samplesChannel=(pixels[sampleIndex]>>(channel*8))&255;
                  int diff=referenceChannel-samplesChannel;
                  differences[offsets++]=diff;
               }
            }
         }
         
         Arrays.sort(differences);
         
         // Takes index 96 of the 192 sorted differences; a median beyond ±6 is not treated as a
         // lighting shift, so no offset is applied.
         int ab=differences[differences.length/2];
         if(Math.abs(ab)>6) ab=0;
         
         offset=ab;
      }
      
      int n=pixels2.length;
      // The early-exit limit uses the full pixel count: a 100 by 100 crop stops after 20 differing
      // pixels in strong mode, 50 in loose mode.
      int differencePixelCount=strongMatch?Math.max(2,n/500):Math.max(4,n/200);
      int differingPixels=0;
      int consideredPixels=0;
      
      for(int row=0;row<height2;row++) {
         
         for(int column=0;column<width2;column++) {
            
            // In strong mode the lower area is skipped, except its bottom-right part
            if(!strongMatch||!(row>=height2*0.42&&(row<height2*0.62||column<width2*0.55))) {
               
               consideredPixels++;
               
               int position=row*width2+column;
               boolean colorsDiffer=false;
               
               for(int channel=0;channel<3;channel++) {
                  
                  int offsetColor2=pixels2[position];
                  int channelShift=(channel*8);
                  int colorChannel2=(offsetColor2>>channelShift)&255;
                  int colorChannel=(pixels[position]>>channelShift)&255;
                  
                  // The offset is subtracted from the reference-minus-sample gap and stays 0 in
                  // strong mode.
                  int absDifference=Math.abs(colorChannel2-colorChannel-offset);
                  
                  // In strong mode one channel gap above 16 fails the match at once.
                  if(strongMatch&&absDifference>16) {
                     return false;
                  }
                  
                  // A pixel counts as differing when any channel is off by more than 2.
                  if(absDifference>2) {
                     colorsDiffer=true;
                  }
               }
               
               if(colorsDiffer) {
                  differingPixels++;
                  if(differingPixels>differencePixelCount) {
                     return false;
                  }
               }
            }
         }
      }
      
      // The final limit uses only considered pixels; for 100 by 100 in strong mode that is
      // 42*100+38*45=5910, allowing 11.
      int allowedDiffering=strongMatch?Math.max(2,consideredPixels/500):Math.max(4,consideredPixels/200);
      return differingPixels<=allowedDiffering;
   }
}
