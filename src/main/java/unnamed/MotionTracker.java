/*
 * Turns pointer events into a released (0), pressed (1) or dragged (2) state and a decaying scroll
 * offset. setInput records the latest coordinates and a requested state, and update, called once
 * per tick, applies that request, tracks the per-tick movement and updates offsetX and offsetY.
 * isMoving reports whether an offset remains. All state is static, so there is one tracker.
 */
package unnamed;

public final class MotionTracker {
  private static boolean enabled = true;
  
  private static boolean paused = false;
  
  private static boolean inverted = false;
  
  private static int threshold = 10;
  
  private static int inputX = 0;
  
  private static int inputY = 0;
  
  private static int requestedState = -1;
  
  private static long lastTime;
  
  private static int state = -1;
  
  private static int previousState;
  
  private static int deltaX = 0;
  
  private static int deltaY = 0;
  
  private static int lastX;
  
  public static int lastY;
  
  private static int prevLastX;
  
  public static int prevLastY;
  
  private static int velocityX = 0;
  
  private static int velocityY = 0;
  
  private static long holdStart = 0L;
  
  private static int pendingState = -1;
  
  private static long idleSince;
  
  private static boolean scrolling = false;
  
  private static int offsetX;
  
  public static int offsetY;
  
  /**
   * A pending press or release turns a drag report into a press, and a pending drag turns a press
   * report into a drag, so a press is not skipped and a drag is not cut short by a late press
   * event.
   */
  public static final void setInput(int x, int y, int s) {
    switch (MotionTracker.requestedState) {
      case -2:
        MotionTracker.inputX = x;
        MotionTracker.inputY = y;
        MotionTracker.requestedState = s;
        return;
      case -1:
        MotionTracker.inputX = x;
        MotionTracker.inputY = y;
        MotionTracker.requestedState = s;
        return;
      case 0:
      case 1:
        MotionTracker.inputX = x;
        MotionTracker.inputY = y;
        if (s == 2) {
          s = 1;
        }
        MotionTracker.requestedState = s;
        return;
      case 2:
        MotionTracker.inputX = x;
        MotionTracker.inputY = y;
        if (s == 1) {
          s = 2;
          MotionTracker.requestedState = s;
          return;
        } 
        MotionTracker.requestedState = s;
        return;
      default:
        return;
    } 
  }
  
  public static final void update() {
    lastTime = System.currentTimeMillis();
    if (MotionTracker.state != 0) {
      prevLastX = lastX;
      prevLastY = lastY;
      // Delta is previous minus current, so it is positive when the pointer moves left or up.
      deltaX = prevLastX - inputX;
      deltaY = prevLastY - inputY;
      lastX = inputX;
      lastY = inputY;
    } else {
      prevLastX = lastX = inputX;
      prevLastY = lastY = inputY;
    } 
    if (requestedState == -1 || requestedState == -2) {
      if (MotionTracker.state == 0)
        previousState = MotionTracker.state; 
    } else {
      previousState = MotionTracker.state;
      switch (requestedState) {
        case 1:
          velocityX = 0;
          velocityY = 0;
          MotionTracker.state = 1;
          break;
        case 0:
          MotionTracker.state = 0;
          break;
        case 2:
          MotionTracker.state = 2;
          velocityX += deltaX;
          velocityY += deltaY;
          // Velocity adds each drag delta and loses a third per tick: starting at 0 with delta 9
          // it becomes 9 - 3 = 6, then 15 - 5 = 10.
          velocityX -= velocityX / 3;
          velocityY -= velocityY / 3;
          break;
      } 
      // A press or release request is consumed once; a drag request stays in force until another
      // request replaces it, and -2 marks that a press was taken.
      if (requestedState == 0)
        requestedState = -1; 
      if (requestedState == 1)
        requestedState = -2; 
    } 
    if (enabled) {
      if (offsetX != 0)
        offsetX = offsetX * 7 / 8; 
      if (offsetY != 0)
        offsetY = offsetY * 7 / 8; 
      boolean pressed = (state == 1);
      if (pressed) {
        scrolling = false;
        if (idleSince == -1L)
          idleSince = lastTime; 
        if (isMoving() && lastTime - idleSince > 70L) {
          offsetY = 0;
          offsetX = 0;
          return;
        } 
      } else {
        boolean dragging = (state == 2);
        if (dragging) {
          scrolling = true;
          offsetY = 0;
          offsetX = 0;
          return;
        } 
        boolean release = (state == 0 && previousState != 0);
        if (release) {
          if (scrolling) {
            offsetX += velocityX;
            offsetY += velocityY;
            // On a release after dragging, the velocity flings the offset; if both axes stay under
            // 15 the fling is dropped.
            if (Math.abs(offsetX) < 15 && Math.abs(offsetY) < 15) {
              offsetX = 0;
              offsetY = 0;
            } 
          } else {
            offsetX = 0;
            offsetY = 0;
          } 
          idleSince = -1L;
        } 
      } 
    } 
  }
  
  public static final boolean isMoving() {
    return (offsetX != 0 || offsetY != 0);
  }
}
