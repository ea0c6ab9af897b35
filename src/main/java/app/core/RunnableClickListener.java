/*
 * Runs the stored Runnable on each click; every mode value, whether listed or falling to the
 * default branch, leads to the same action.run() call.
 */
package app.core;

import android.view.View;

public final class RunnableClickListener implements View.OnClickListener {
   
   public final Runnable action;
   
   public final int mode;
   
   public RunnableClickListener(Runnable runnable,final int mode) {
      
      this.mode=mode;
      action=runnable;
   }
   
   @Override
   public final void onClick(View view) {
      
      switch(mode) {
         
         default-> action.run();
         case 1-> action.run();
         case 2-> action.run();
         case 3-> action.run();
         case 4-> action.run();
         case 5-> action.run();
         case 0-> action.run();
      }
   }
}
