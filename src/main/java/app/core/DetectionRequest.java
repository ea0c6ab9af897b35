/*
 * Bundles processing parameters, a pixel region and a private copy of the pixel array for one
 * detection request.
 */
package app.core;

public final class DetectionRequest {
   
   public final ProcessingParams settings;
   
   public final PixelRegion rect;
   
   public final int[] pixels;
   
   public DetectionRequest(ProcessingParams requestParams,PixelRegion pixelRegion,int[] array) {
      
      settings=requestParams;
      rect=pixelRegion;
      pixels=array.clone();
   }
}
