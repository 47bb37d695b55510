/*
 * Runs a fixed-rate game loop on a full-screen MIDP canvas and holds what all screens share: save
 * slots, input bit masks, a centered 240x320 view, scene switching, screen transitions, a threaded
 * loading bar and a small carousel menu. Each pass of update latches input, swaps in a new Scene
 * once a covering transition has finished, updates the scene, then repaints synchronously and
 * sleeps off the rest of the frame. paint draws letterbox bars, the scene, on-screen buttons and
 * the transition overlay, and also advances the transition. Scenes use the menu by calling
 * loadMenu once, then updateMenu and drawMenu every frame, and release it with unloadMenu.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Scene, Runnable
{
   /**
    * Default and maximum size of the play area; sizeChanged caps both and centers the area in the
    * canvas at viewX, viewY.
    */
   public static int        viewWidth      = 240;
   public static int        viewHeight     = 320;
   public static int        viewX, viewY;
   /**
    * Largest canvas size reported so far; sizeChanged never lets these shrink.
    */
   public static int        canvasWidth, canvasHeight;
   // save file storage
   public static final byte intSlotCounts[]    = { 13, 0 };
   public static final byte shortSlotCounts[]  = { 0, 51 };
   public static final byte byteSlotCounts[]   = { 4, 0 };
   public static final byte stringSlotCounts[] = { 12, 0 };
   /**
    * Two save slots, each with its own count per field type: slot 0 holds 13 ints, 4 bytes and 12
    * strings, and slot 1 holds 51 shorts. The counts arrays decide how many values loadSlots,
    * saveSlots and resetSlots touch, so no count may exceed the length of its array here.
    */
   private static int        intSlots[][]       = { new int[13], new int[0] };
   public static short       shortSlots[][]     = { new short[0], new short[51] };
   private static byte       byteSlots[][]      = { new byte[4], new byte[0] };
   public static String      stringSlots[][]    = { new String[12], new String[0] };
   
   /**
    * Puts a slot back to its defaults: zeros and empty strings, except int 1, which starts at
    * 59000. For slot 0 it then sets menu byte 0 to 2, menu byte 1 to 1 and byte 3 to 1.
    */
   private static void resetSlots(int slot)
   {
      int i;
      
      for (i = 0; i < intSlotCounts[slot]; i++)
      {
         intSlots[slot][i] = 0;
         if(i==1)
           intSlots[slot][i] = (59000);
      }
      for (i = 0; i < shortSlotCounts[slot]; i++)
         shortSlots[slot][i] = 0;
      for (i = 0; i < byteSlotCounts[slot]; i++)
         byteSlots[slot][i] = 0;
      for (i = 0; i < stringSlotCounts[slot]; i++)
         stringSlots[slot][i] = "";
      
      // Slot 0 defaults are written after the zeroing loops so the loops cannot overwrite them.
      switch (slot)
      {
      case 0:
         setMenuByte(0, 2);
         setMenuByte(1, 1);
         setByteSlot(0, 3, 1);
         break;
      }
   }
   
   /**
    * Reads a stored record into a slot and returns false when no record exists or it is too short
    * or malformed. In the failing case the slot may be partly overwritten, which is why initGame
    * resets it on false.
    */
   private static boolean loadSlots(int slot)
   {
      int i, recordIndex;
      byte data[];
      
      // Slot 1's record number is offset by GameUtil.clamp of menu byte 2 with both bounds 0;
      // saveSlots computes the same index, so loads and saves always address the same record.
      recordIndex = slot;
      if (slot == 1)
         recordIndex += GameUtil.clamp(getMenuByte(2), 0, 0);
      
      if ((data = GameUtil.loadRecord(recordIndex)) == null)
         return false;
      
      try
      {
         DataInputStream reader = new DataInputStream(
                  new ByteArrayInputStream(data));
         // Fields are read in a fixed order (ints, shorts, bytes, then UTF strings), which must
         // match saveSlots exactly; a record written with other counts shifts every field that
         // follows.
         for (i = 0; i < intSlotCounts[slot]; i++)
            intSlots[slot][i] = reader.readInt();
         for (i = 0; i < shortSlotCounts[slot]; i++)
            shortSlots[slot][i] = reader.readShort();
         for (i = 0; i < byteSlotCounts[slot]; i++)
            byteSlots[slot][i] = reader.readByte();
         for (i = 0; i < stringSlotCounts[slot]; i++)
            stringSlots[slot][i] = reader.readUTF();
         
         reader.close();
      }
      catch (IOException ex)
      {
         return false;
      }
      
      return true;
   }
   
   /**
    * Serializes a slot in the same field order as loadSlots and stores it through
    * GameUtil.saveRecord. An IOException drops the save without any report.
    */
   public static void saveSlots(int slot)
   {
      int i, recordIndex;
      
      recordIndex = slot;
      if (slot == 1)
         recordIndex += GameUtil.clamp(getMenuByte(2), 0, 0);
      
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      DataOutputStream writer = new DataOutputStream(bos);
      
      try
      {
         for (i = 0; i < intSlotCounts[slot]; i++)
            writer.writeInt(intSlots[slot][i]);
         for (i = 0; i < shortSlotCounts[slot]; i++)
            writer.writeShort(shortSlots[slot][i]);
         for (i = 0; i < byteSlotCounts[slot]; i++)
            writer.writeByte(byteSlots[slot][i]);
         for (i = 0; i < stringSlotCounts[slot]; i++)
            writer.writeUTF(stringSlots[slot][i]);
         
         // Closing the writer before toByteArray flushes any pending output into the array.
         writer.close();
         
         byte data[] = bos.toByteArray();
         bos.close();
         GameUtil.saveRecord(recordIndex, data);
      }
      catch (IOException ex)
      {
         return;
      }
   }
   
   private static void setByteSlot(int slot, int index, int value)
   {
      byteSlots[slot][index] = (byte)value;
   }
   
   /**
    * Slot 0 also stores the menu settings; these accessors index it directly, so valid indexes are
    * 0 to 12 for ints and 0 to 3 for bytes.
    */
   public static int getMenuInt(int index)
   {
      return intSlots[0][index];
   }
   
   public static void setMenuInt(int index, int value)
   {
      intSlots[0][index] = value;
   }
   
   public static byte getMenuByte(int index)
   {
      return byteSlots[0][index];
   }
   
   private static void setMenuByte(int index, int value)
   {
      byteSlots[0][index] = (byte)value;
   }
   // input
   private static int heldKeys, pressedKeys, releasedKeys;
   /**
    * Set while the pointer moves after a press; pointer press, pointer release and clearInput all
    * reset it.
    */
   private static boolean dragging;
   public static int pointerX, pointerY;
   // frame-latched copies
   public static int        frameHeldKeys, framePressedKeys;
   /**
    * Latched snapshot for the current frame. The pressed and released copies hold only events that
    * arrived since the previous latch, while the held copy keeps every key still down.
    */
   private static int       frameReleasedKeys;
   public static int        framePointerX, framePointerY;
   
   // maps a device key code to its input bit flag
   private static final int keyToFlag(int keyCode)
   {
      // Both negative device codes and small positive codes can map to one flag, so several key
      // layouts share a bit. Any unlisted code yields Integer.MIN_VALUE, the sign bit, which none
      // of the masks tested in this class include, so such keys are recorded but ignored here.
      // Code -8 sets two bits at once.
      int flag;
      
      switch (keyCode)
      {
      case -50:
         flag = 0x400000;
         break;
      case -23:
      case 23:
         flag = 0x800000;
         break;
      case -22:
      case -7:
      case 22:
         flag = 0x20000;
         break;
      case -21:
      case -6:
      case 21:
         flag = 0x10000;
         break;
      case -20:
      case -5:
      case 20:
         flag = 0x40000;
         break;
      case -12:
         flag = 0x1000000;
         break;
      case -11:
         flag = 0x100000;
         break;
      case -10:
      case 10:
         flag = 0x80000;
         break;
      case -9:
         flag = 0x2000000;
         break;
      case -8:
         flag = 0x4200000;
         break;
      case -4:
      case 5:
         flag = 0x8000;
         break;
      case -3:
      case 2:
         flag = 0x4000;
         break;
      case -2:
      case 6:
         flag = 0x2000;
         break;
      case -1:
      case 1:
         flag = 0x1000;
         break;
      case Canvas.KEY_POUND:
         flag = 0x400;
         break;
      case Canvas.KEY_STAR:
         flag = 0x800;
         break;
      case Canvas.KEY_NUM0:
         flag = 0x1;
         break;
      case Canvas.KEY_NUM1:
         flag = 0x2;
         break;
      case Canvas.KEY_NUM2:
         flag = 0x4;
         break;
      case Canvas.KEY_NUM3:
         flag = 0x8;
         break;
      case Canvas.KEY_NUM4:
         flag = 0x10;
         break;
      case Canvas.KEY_NUM5:
         flag = 0x20;
         break;
      case Canvas.KEY_NUM6:
         flag = 0x40;
         break;
      case Canvas.KEY_NUM7:
         flag = 0x80;
         break;
      case Canvas.KEY_NUM8:
         flag = 0x100;
         break;
      case Canvas.KEY_NUM9:
         flag = 0x200;
         break;
      default:
         flag = Integer.MIN_VALUE;
      }
      
      return flag;
   }
   
   /**
    * A press sets the flag in both the per-frame pressed mask and the held mask. A release clears
    * held and records the release, so a tap within one frame shows as pressed and released but not
    * held.
    */
   public final void keyPressed(int keyCode)
   {
      int flag = keyToFlag(keyCode);
      pressedKeys |= flag;
      heldKeys |= flag;
   }
   
   public final void keyReleased(int keyCode)
   {
      int flag = keyToFlag(keyCode);
      releasedKeys |= flag;
      heldKeys &= ~flag;
   }
   
   /**
    * The pointer uses bit 0x8000000, which no key code maps to, so touches and keys share one mask
    * without colliding. Coordinates are in canvas space.
    */
   public final void pointerPressed(int x, int y)
   {
      pressedKeys |= 0x8000000;
      heldKeys |= 0x8000000;
      dragging = false;
      pointerX = x;
      pointerY = y;
   }
   
   public final void pointerReleased(int x, int y)
   {
      releasedKeys |= 0x8000000;
      heldKeys &= ~0x8000000;
      dragging = false;
      pointerX = x;
      pointerY = y;
   }
   
   /**
    * Dragging only moves the pointer position and sets no bits, so a check on the pointer bit
    * fires only for the initial touch.
    */
   public final void pointerDragged(int x, int y)
   {
      dragging = true;
      pointerX = x;
      pointerY = y;
   }
   
   /**
    * Called at the start of each frame when no transition or loading runs. The pressed and
    * released masks are cleared after copying so each event is seen for exactly one frame, while
    * held carries over until a release arrives.
    */
   private static final void latchInput()
   {
      framePressedKeys = pressedKeys;
      frameHeldKeys = heldKeys;
      frameReleasedKeys = releasedKeys;
      framePointerX = pointerX;
      framePointerY = pointerY;
      pressedKeys = 0;
      releasedKeys = 0;
   }
   
   /**
    * Drops all pending and latched input, so presses made during a transition, during loading or
    * while hidden are never acted on. Pointer coordinates are left unchanged.
    */
   private static final void clearInput()
   {
      pressedKeys = 0;
      heldKeys = 0;
      releasedKeys = 0;
      dragging = false;
      framePressedKeys = 0;
      frameHeldKeys = 0;
      frameReleasedKeys = 0;
   }
   
   /**
    * All queries read the latched copies and return true if any bit of the mask is set, so a mask
    * such as 0x50020 accepts any one of three inputs.
    */
   public static final boolean isPressed(int keyMask)
   {
      return (framePressedKeys & keyMask) != 0;
   }
   
   public static final boolean isReleased(int keyMask)
   {
      return (frameReleasedKeys & keyMask) != 0;
   }
   
   public static final boolean isHeld(int keyMask)
   {
      return (frameHeldKeys & keyMask) != 0;
   }
   
   public static final boolean isHeldOrPressed(int keyMask)
   {
      return ((framePressedKeys | frameHeldKeys) & keyMask) != 0;
   }
   
   /**
    * Pointer position relative to the view's top-left corner, taken from the latched frame copy.
    */
   public static final int getPointerLocalX()
   {
      return framePointerX - viewX;
   }
   
   public static final int getPointerLocalY()
   {
      return framePointerY - viewY;
   }
   
   /**
    * True only on the frame the pointer went down inside the rectangle; a pointer that is held or
    * dragged there does not count.
    */
   private static boolean pointerInRect(int x, int y, int w, int h)
   {
      if (isPressed(0x8000000)
               && GameUtil.pointInSizedRect(framePointerX, framePointerY, x, y, w,
                        h))
         return true;
      return false;
   }
   
   /**
    * Does nothing when the state is unchanged. On resume, input is cleared and frameReleasedKeys is
    * set to all ones, so every isReleased check returns true until the next latchInput overwrites
    * it.
    */
   public final static void setSuspended(boolean suspended)
   {
      if (GameUtil.paused == suspended)
         return;
      
      if (!suspended)
      {
         clearInput();
         frameReleasedKeys = -1;
      }
      
      GameUtil.paused = suspended;
   }
   
   public static final void clearView(Graphics g, int color)
   {
      g.setColor(color);
      g.fillRect(viewX, viewY, viewWidth, viewHeight);
   }
   
   private static void clipView(Graphics g)
   {
      g.setClip(viewX, viewY, viewWidth, viewHeight);
   }
   // scenes
   private static int       nextScene     = 1;
   /**
    * nextScene holds a scene id to build on the next eligible frame, or -1. When pendingScene is 0
    * or more it becomes sceneIndex and triggers scene.enter. Because nextScene starts at 1,
    * LogoScreen is always built first.
    */
   public static int        pendingScene;
   public static int        sceneIndex;
   /**
    * Set by the constructor; startLoading uses it to start the loading thread and to repaint.
    */
   public static Game       instance      = null;
   private static Scene     scene         = null;
   /**
    * True until the first scene other than LogoScreen is built; initGame loads the save only while
    * it is true.
    */
   public static boolean    firstRun      = true;
   // transitions
   private static final byte transitionDurations[] = { 8, 10, 10, 8, 8, 16, 16 };
   /**
    * transitionState is 0 when idle, 2 while the overlay covers the view and 1 while it uncovers
    * it. transitionDurations gives the frame count for each type from 0 to 6.
    */
   public static int        transitionState = 0;
   /**
    * -2 means a random type is picked for every transition, as randomTransition records at class
    * load. -1 switches transitions off, so beginTransition only resets the state.
    */
   private static int       transitionType  = -2;
   private static boolean   randomTransition = transitionType == -2;
   private static byte      transitionDuration, transitionProgress;
   /**
    * Progress added on each painted frame; with 1, a type-0 transition covers in 8 frames and
    * uncovers in 8 more.
    */
   public static byte       transitionSpeed = 1;
   /**
    * ARGB color of the overlay; the fade type replaces its top byte with its own alpha.
    */
   public static int        transitionColor = 0xff000000;
   // loading screen
   public static boolean    loading = false;
   /**
    * Percentage shown by the loading bar. The loading thread moves it toward GameUtil.loadTarget,
    * which loaders raise as their work completes, and paint ends loading once it reaches 100.
    */
   private static int       loadProgress      = 0;
   // menu items
   private static byte      menuCursorRows[]  = { -1, 8, -1 };
   /**
    * An item whose id equals menuCursorRows[i] opens row i, so item 8 opens row 1. menuItems holds
    * one array of item ids per row, and setupMenuRows fills only the row of the current page.
    */
   public static byte       menuItems[][];
   private static byte      menuPage;
   /**
    * Holds menu.pak images 0 to 17; images 15 and 16 are used for the two buttons, and item ids
    * index this bank when drawn.
    */
   private static ImageList spriteBank;
   private static Image     menuBackground, arrowImage;
   public static String     pageTwoText;
   private static MenuWidget menuWidget       = null;
   /**
    * The selected row and column give the item on show. The target row and column are where state
    * 4 moves the cursor, and a targetRow of -1 means leave the menu.
    */
   private static byte      selectedRow, selectedCol;
   private static byte      targetRow, targetCol;
   /**
    * menuState is 0 while browsing, 1 or 2 on a text page, 3 for a one-frame settle step and 4
    * while applying a cursor jump. A pendingMenuState of 0 or more is applied at the start of the
    * next updateMenu, which also rebuilds the buttons.
    */
   public static byte       menuState         = 0;
   public static byte       pendingMenuState  = 0;
   /**
    * Set when a settings action changes slot 0; the save is written only when the player backs out
    * of a row.
    */
   private static boolean   menuDirty;
   /**
    * On-screen touch buttons; paint draws them over every scene and isButtonTypePressed tests them.
    */
   public static UiElement  buttons[]         = new UiElement[0];
   private static int       menuCenterX, menuY;
   private static int       itemLeftX, itemTopY;
   private static int       leftArrowX, rightArrowX;
   private static int       arrowY;
   /**
    * bobOffset swings between -3 and 3, one step per updateMenu call, and moves the two arrows in
    * opposite directions.
    */
   public static byte       bobOffset;
   public static boolean    bobDirection;
   private static int       fadeTimer         = 0;
   private static int       fadeStart         = -7680;
   private static int       fadeEnd           = 9600;
   
   public Game()
   {
      instance = this;
   }
   
   public final void enter()
   {
   }
   
   /**
    * Runs only while firstRun is true. It shows the loading bar, loads slot 0 or resets it when no
    * valid record exists, adds one to int 0 and writes slot 0 back, so that counter rises once per
    * run of this path. The two loadTarget steps raise the loading bar's target.
    */
   private static void initGame()
   {
      if (firstRun)
      {
         startLoading();
         GameUtil.loadTarget += 2;
         if (!loadSlots(0))
            resetSlots(0);
         
         setMenuInt(0, getMenuInt(0) + 1);
         saveSlots(0);
         GameUtil.loadTarget += 2;
      }
   }
   
   /**
    * Worked example: a 360x640 canvas gives a 240x320 view at viewX 60, viewY 160, and a 176x208
    * canvas gives a 176x208 view at 0,0. The max calls keep the largest size ever reported, so a
    * smaller later report does not shrink the view.
    */
   public synchronized final void sizeChanged(int width, int height)
   {
      canvasWidth = Math.max(canvasWidth, width);
      canvasHeight = Math.max(canvasHeight, height);
      viewWidth = Math.min(canvasWidth, 240);
      viewHeight = Math.min(canvasHeight, 320);
      viewX = (canvasWidth - viewWidth) >> 1;
      viewY = (canvasHeight - viewHeight) >> 1;
   }
   
   /**
    * Runs the game loop. It returns only when GameUtil.quitRequested becomes true, which the default
    * case of the scene switch sets, or when an exception leaves the loop body, which is caught and
    * discarded.
    */
   public final void update()
   {
      long startTime;
      
      Display.getDisplay(GameUtil.midlet).setCurrent(this);
      
      setFullScreenMode(true);
      
      sizeChanged(getWidth(), getHeight());
      
      // Main loop
      try
      {
         while (!GameUtil.quitRequested)
         {
            startTime = System.currentTimeMillis();
            
            // During transitions and loading, input is discarded instead of latched, so nothing
            // pressed then reaches a scene.
            if (transitionState != 0 || loading)
            {
               clearInput();
            }
            else
            {
               latchInput();
            }
            
            // Scene changes and updates wait while the view is being covered (state 2) or loading
            // runs. Once paint turns state 2 into 1, the old scene is replaced behind the fully
            // covered view.
            if (transitionState != 2 && !loading)
            {
               if (nextScene >= 0)
               {
                  // The menu is freed and the frame rate and font are reset before every new
                  // scene, so each scene starts from the same defaults whatever ran before.
                  unloadMenu();
                  
                  scene = null;
                  GameUtil.setFontSize(8);
                  GameUtil.framePeriod = 66;
                  
                  // LogoScreen is built before the save is loaded; every other scene first runs
                  // initGame, which does nothing after the first time.
                  if (nextScene != 1)
                     initGame();
                  
                  sceneIndex = -1;
                  switch (nextScene)
                  {
                  case 1:
                     scene = new LogoScreen();
                     break;
                  case 2:
                     scene = new SplashScreen();
                     break;
                  case 6:
                     scene = new Level();
                     break;
                  case 10:
                     scene = new StageSelectScreen();
                     break;
                  default:
                     // unknown scene ends the game loop
                     GameUtil.quitRequested = true;
                     beginTransition(2);
                     return;
                  }
                  
                  if (nextScene != 1)
                     firstRun = false;
                  
                  // Cleared so the scene is built only once; requestScene sets it again.
                  nextScene = -1;
               }
               
               // Runs right after a new scene is built when a pendingScene came with it. It also
               // runs alone after setPendingScene, which re-enters the current scene with a new
               // sceneIndex.
               if (pendingScene >= 0)
               {
                  sceneIndex = pendingScene;
                  pendingScene = -1;
                  scene.enter();
               }
               
               scene.update();
            }
            
            // repaint followed by serviceRepaints makes paint finish before the frame is timed, so
            // the transition advances once per loop pass.
            repaint();
            serviceRepaints();
            
            GameUtil.frameCounter++;
            
            // framePeriod is in milliseconds: with 66 and 20 ms of work the loop
            // sleeps 46 ms, and with 66 ms of work or more it only yields.
            if ((startTime = System.currentTimeMillis() - startTime) < GameUtil.framePeriod)
               Thread.sleep(GameUtil.framePeriod - startTime);
            else
               Thread.yield();
         }
      }
      catch (Exception ex)
      {
      }
   }
   
   private static void transitionOut()
   {
      beginTransition(2);
   }
   
   /**
    * With transitionType -1, transitions are off and the state goes straight to 0, so the scene
    * swap happens on the next frame. Otherwise progress restarts, and in random mode a new type is
    * drawn each time, including for the uncovering half, so the two halves can differ.
    */
   private static final void beginTransition(int state)
   {
      if (transitionType == -1)
      {
         transitionState = 0;
      }
      else
      {
         transitionState = state;
         transitionProgress = 0;
         if (randomTransition)
            transitionType = GameUtil.randomInt(0, 6);
         
         transitionDuration = transitionDurations[transitionType];
      }
   }
   
   /**
    * Requests a scene with sceneIndex 0 and starts covering the view; the scene is swapped once
    * the cover completes.
    */
   public static final void requestScene(int sceneId)
   {
      queueScene(sceneId, 0);
   }
   
   private static void setNextScene(int sceneId, int pending)
   {
      nextScene = sceneId;
      pendingScene = pending;
   }
   
   private static void queueScene(int sceneId, int pending)
   {
      setNextScene(sceneId, pending);
      transitionOut();
   }
   
   public static final void setPendingScene(int sceneId)
   {
      pendingScene = sceneId;
   }
   
   /**
    * Resets progress and the target, then starts a thread running run that animates the bar while
    * the caller works on its own thread. The caller raises GameUtil.loadTarget and must bring it
    * to 100 or more for paint to end loading.
    */
   public static void startLoading()
   {
      GameUtil.loadTarget = 0;
      loadProgress = 0;
      loading = true;
      
      // The thread's loop ends once paint clears loading.
      new Thread(instance).start();
      
      instance.repaint();
      instance.serviceRepaints();
   }
   
   private static void drawLoadingBar(Graphics g)
   {
      int width;
      int top;
      int x1, y1, h1;
      int x2, y2, h2;
      int x3, y3, h3;
      
      // Bar width scales with progress: at 50 percent and a viewWidth of 240 it is 120 pixels. The
      // 9-pixel frame is vertically centered (at viewY + 155 for a height of 320), with three
      // 2-pixel color stripes starting 2 pixels inside it.
      width = (loadProgress * viewWidth) / 100;
      
      h3 = h2 = h1 = 2;
      
      x1 = x2 = x3 = viewX + 1;
      top = viewY + ((viewHeight - 6 - 3) >> 1);
      y1 = top + 2;
      y2 = y1 + h1;
      y3 = y2 + h2;
      
      g.setColor(0xffffffff);
      g.drawRect(viewX, top, viewWidth - 1, 6 + 3);
      GameUtil.fillRectColor(g, x1, y1, width, h1, 0xff16dc6e);
      GameUtil.fillRectColor(g, x2, y2, width, h2, 0xffffea00);
      GameUtil.fillRectColor(g, x3, y3, width, h3, 0xffffae00);
   }
   
   /**
    * Eases progress toward the target by a quarter of the remaining gap each frame, at least 1,
    * and never passes the target. With a target of 40 starting from 0 it goes 10, 17, 22 and so
    * on.
    */
   public final void run()
   {
      long startTime = System.currentTimeMillis();
      while (loading)
      {
         loadProgress += Math.max(1, ((GameUtil.loadTarget - loadProgress)) >> 2);
         if (loadProgress > GameUtil.loadTarget)
            loadProgress = GameUtil.loadTarget;
         
         repaint();
         serviceRepaints();
         
         try
         {
            // Sleeps for the rest of the frame period, but always at least 1 ms.
            startTime = System.currentTimeMillis() - startTime;
            Thread.sleep(Math.max(1, GameUtil.framePeriod - startTime));
         }
         catch (InterruptedException ex)
         {
         }
         
         startTime = System.currentTimeMillis();
      }
   }
   
   /**
    * Covers the area outside the view with black, clips to the view, then draws either the loading
    * bar or the scene, buttons and transition overlay. Ending loading and advancing transitions
    * happen here, so both depend on paints actually being delivered.
    */
   public final void paint(Graphics g)
   {
      int step;
      int i;
      int x, y, w, h, ex, ey, wx, wy;
      
      g.setClip(0, 0, canvasWidth, canvasHeight);
      g.setColor(0xff000000);
      
      // y is the top margin: a 640-pixel canvas with a 320-pixel view gives bars 160 pixels high
      // above and below.
      y = (canvasHeight - viewHeight) >> 1;
      if (viewHeight < canvasHeight)
      {
         g.fillRect(0, 0, canvasWidth, y);
         g.fillRect(0, viewHeight + y, canvasWidth, canvasHeight - viewHeight
                  - y);
      }
      if (viewWidth < canvasWidth)
      {
         x = (canvasWidth - viewWidth) >> 1;
         g.fillRect(0, y, x, viewHeight);
         g.fillRect(x + viewWidth, y, (canvasWidth - viewWidth - x),
                  viewHeight);
      }
      
      clipView(g);
      
      if (loading)
      {
         drawLoadingBar(g);
         // Loading ends only on a paint that sees 100 percent, so the full bar is drawn at least
         // once.
         if (loadProgress >= 100)
            loading = false;
      }
      else
      {
         if (scene != null)
            scene.paint(g);
         
         drawButtons(g);
         
         // transitions
         if (transitionState != 0)
         {
            // Each type derives an amount from transitionProgress that counts up while covering
            // (state 2) and down while uncovering.
            switch (transitionType)
            {
            // tiles
            case 0:
               // Tiles: each 16-pixel cell gets a centered square whose side is step. At progress
               // 4 of 8 while covering, step is 8 and each square is inset 4 pixels. The loops run
               // one cell past each edge, so a view size not divisible by 16 is still covered.
               step = 16 * (transitionState == 2 ? transitionProgress
                        : transitionDuration - transitionProgress)
                        / transitionDuration;
               for (x = viewHeight / 16; x >= 0; x--)
                  for (y = viewWidth / 16; y >= 0; y--)
                     GameUtil.fillRectColor(g, viewX + y * 16 + (16 - step) / 2,
                              viewY + x * 16 + (16 - step) / 2, step, step,
                              transitionColor);
               break;
            // bars vertical
            case 1:
               // Bars: each bar grows to (viewHeight + 1) / 2 at full progress. For a height of
               // 320 at 5 of 10 frames, step is 321 * 5 / 20 = 80, and at 10 of 10 it is 160, so
               // the two bars meet in the middle.
               step = ((viewHeight + 1) * (transitionState == 2 ? transitionProgress
                        : transitionDuration - transitionProgress))
                        / (transitionDuration << 1);
               GameUtil.fillRectColor(g, viewX, viewY, viewWidth, step,
                        transitionColor);
               GameUtil.fillRectColor(g, viewX, viewY + viewHeight - step,
                        viewWidth, step, transitionColor);
               break;
            // bars horizontal
            case 2:
               step = ((viewWidth + 1) * (transitionState == 2 ? transitionProgress
                        : transitionDuration - transitionProgress))
                        / (transitionDuration << 1);
               GameUtil.fillRectColor(g, viewX, viewY, step, viewHeight,
                        transitionColor);
               GameUtil.fillRectColor(g, viewX + viewWidth - step, viewY, step,
                        viewHeight, transitionColor);
               break;
            // fade
            case 3:
               // Fade: alpha goes from 0 to 255. At 4 of 8 while covering it is 255 * 4 / 8 = 127,
               // placed above the RGB of transitionColor.
               step = 255
                        * (transitionState == 2 ? transitionProgress
                                 : transitionDuration - transitionProgress)
                        / transitionDuration;
               GameUtil.fillRectColor(g, viewX, viewY, viewWidth, viewHeight,
                        (step << 24) | (transitionColor & 0xffffff));
               break;
            // circles
            case 4:
               // Circles: a centered ellipse grows while covering and shrinks while uncovering. At
               // full size it is 3/2 of the view, and with semi-axes 1.5 times the half-view the
               // view's corners lie inside the ellipse, so the view is fully covered.
               if (transitionState == 1)
               {
                  w = (viewWidth * 3)
                           * (transitionDuration - transitionProgress)
                           / (transitionDuration << 1);
                  h = (viewHeight * 3)
                           * (transitionDuration - transitionProgress)
                           / (transitionDuration << 1);
               }
               else
               {
                  w = (viewWidth * 3) * transitionProgress
                           / (transitionDuration << 1);
                  h = (viewHeight * 3) * transitionProgress
                           / (transitionDuration << 1);
               }
               g.setColor(transitionColor);
               g.fillArc(viewX + ((viewWidth - w) >> 1),
                        viewY + ((viewHeight - h) >> 1), w, h, 0, 360);
               break;
            // blinds vertical
            case 5:
               // Blinds: the view is cut into strips of wy pixels, with one more strip when the
               // height is not a multiple of 10; a height of 320 gives 10 strips of 32. Strip i
               // starts i frames after strip 0, and the divisor transitionDuration - ey spreads
               // the motion over the frames left. With a duration of 16, strip 10 reaches its full
               // 32 pixels exactly at progress 16.
               ey = 10;
               if ((wy = viewHeight / ey) * (ey) < viewHeight)
                  ey++;
               
               for (i = 0; i <= ey; i++)
               {
                  step = (wy * (transitionProgress - i))
                           / (transitionDuration - ey);
                  
                  if (transitionState == 1)
                  {
                     x = viewX;
                     y = viewY + step + i * wy;
                     w = viewWidth;
                     h = wy - step;
                  }
                  else
                  {
                     x = viewX;
                     y = viewY + i * wy;
                     w = viewWidth;
                     h = step;
                  }
                  GameUtil.fillRectColor(g, x, y, w, h, transitionColor);
               }
               break;
            // blinds horizontal
            case 6:
               // Same staggered scheme across the width: a width of 240 gives columns of 24
               // pixels.
               ex = 10;
               if ((wx = viewWidth / ex) * (ex) < viewWidth)
                  ex++;
               
               for (i = 0; i <= ex; i++)
               {
                  step = (wx * (transitionProgress - i))
                           / (transitionDuration - ex);
                  
                  if (transitionState == 1)
                  {
                     x = viewX + step + i * wx;
                     y = viewY;
                     w = wx - step;
                     h = viewHeight;
                  }
                  else
                  {
                     x = viewX + i * wx;
                     y = viewY;
                     w = step;
                     h = viewHeight;
                  }
                  GameUtil.fillRectColor(g, x, y, w, h, transitionColor);
               }
               break;
            // An unknown type cancels the overlay.
            default:
               transitionState = 0;
               break;
            }
            
            // The overlay moves on once progress reaches the duration: a finished cover starts the
            // uncover, which lets update replace the scene, and a finished uncover ends the
            // transition. Progress is capped at the duration, so a transitionSpeed that does not
            // divide it still stops exactly there.
            if (transitionProgress >= transitionDuration)
            {
               if (transitionState == 2)
                  beginTransition(1);
               else
                  transitionState = 0;
            }
            else
            {
               transitionProgress += transitionSpeed;
               if (transitionProgress > transitionDuration)
                  transitionProgress = transitionDuration;
            }
         }
      }
   }
   
   /**
    * Hiding pauses the game through setSuspended; showing again only clears input and does not
    * resume.
    */
   public final void hideNotify()
   {
      setSuspended(true);
   }
   
   public final void showNotify()
   {
      clearInput();
   }
   
   /**
    * Builds the menu for a page and lays it out near the bottom of the view. When toPercent
    * exceeds fromPercent, loading runs through that span: from 0 to 100 the bar target goes 5, 35,
    * 65 and finally 100, and a fromPercent of 0 also starts the loading screen.
    */
   public static void loadMenu(int page, int fromPercent, int toPercent)
   {
      // loading percentages
      int progressSpan = toPercent - fromPercent;
      boolean adjustLoading = progressSpan > 0;
      if (adjustLoading)
      {
         if (fromPercent == 0)
            startLoading();
         GameUtil.loadTarget += (progressSpan * 5) / 100;
      }
      // menu items
      menuCenterX = viewX + (viewWidth >> 1);
      menuY = viewHeight - 20 - 26 + viewY;
      itemLeftX = menuCenterX - 41;
      itemTopY = menuY - 10 + 1;
      leftArrowX = itemLeftX - 15 - 3;
      rightArrowX = itemLeftX + 82 + 3;
      arrowY = itemTopY + 3;
      // State 3 comes first, so the menu settles for one call and then enters state 0 with its
      // buttons.
      pendingMenuState = 3;
      menuPage = (byte)page;
      // The cursor starts on the page's own row.
      selectedRow = menuPage;
      selectedCol = 0;
      targetRow = menuPage;
      targetCol = 0;
      if (adjustLoading)
         GameUtil.loadTarget += (progressSpan * 30) / 100;
      // Images are taken from the pak before unloadPak. Image 18 is drawn behind the item, and
      // image 19 is drawn at both arrow positions.
      GameUtil.loadPak("/menu.pak");
      menuBackground = GameUtil.getPakImage(18);
      arrowImage = GameUtil.getPakImage(19);
      spriteBank = new ImageList();
      for (byte i = 0; i <= 17; i++)
         spriteBank.addImage(GameUtil.getPakImage(i));
      GameUtil.unloadPak();
      if (adjustLoading)
         GameUtil.loadTarget += (progressSpan * 30) / 100;
      // items
      menuItems = new byte[menuCursorRows.length][];
      setupMenuRows();
      if (adjustLoading)
         GameUtil.loadTarget = toPercent;
   }
   
   /**
    * Drops the menu images and rows and removes all buttons; update calls this before every scene
    * change.
    */
   public static void unloadMenu()
   {
      spriteBank = null;
      menuBackground = arrowImage = null;
      menuItems = null;
      clearButtons();
   }
   
   /**
    * Fills only the row for the current page, and other pages leave menuItems unchanged. It is
    * called again after each settings action.
    */
   private static void setupMenuRows()
   {
      switch (menuPage)
      {
      case 0:
         menuItems[0] = new byte[] { 4, 6, 7, 3 };
         break;
      case 2:
         menuItems[2] = new byte[] { 5, 6, 7, 2 };
         break;
      }
   }
   
   /**
    * Settings actions 9 to 14 write menu bytes in slot 0 and mark the menu dirty without saving:
    * 11, 12, 13 and 14 set byte 0 to 1, 2, 3 and 0, and 10 - actionId turns 9 into 1 and 10 into 0
    * for byte 1. Actions 2, 3 and 4 request scenes 2, 0 and 10 (scene 0 reaches the update loop's
    * default case). Actions 6 and 7 open text pages 1 and 2 behind a transition, and 5 unloads the
    * menu.
    */
   private static void handleMenuAction(final int actionId)
   {
      int targetScene = -1;
      switch (actionId)
      {
      case 14:
         setMenuByte(0, 0);
         menuDirty = true;
         setupMenuRows();
         return;
      case 13:
         setMenuByte(0, 3);
         menuDirty = true;
         setupMenuRows();
         return;
      case 12:
         setMenuByte(0, 2);
         menuDirty = true;
         setupMenuRows();
         return;
      case 11:
         setMenuByte(0, 1);
         menuDirty = true;
         setupMenuRows();
         return;
      case 9:
      case 10:
         setMenuByte(1, 10 - actionId);
         menuDirty = true;
         setupMenuRows();
         return;
      case 3:
         targetScene = 0;
         break;
      case 5:
         unloadMenu();
         return;
      case 4:
         targetScene = 10;
         break;
      case 2:
         targetScene = 2;
         break;
      case 6:
         transitionOut();
         pendingMenuState = 1;
         return;
      case 7:
         transitionOut();
         pendingMenuState = 2;
         return;
      default:
         return;
      }
      
      requestScene(targetScene);
   }
   
   private static void drawMenuItem(Graphics g, int itemIndex, int centerX,
            int centerY)
   {
      spriteBank.drawImageAligned(g, itemIndex, centerX, centerY, 0, 0, 0, Graphics.HCENTER | Graphics.VCENTER);
   }
   
   /**
    * Buttons are placed in the view inset by 1 pixel: the select button with image 15 at bottom
    * left and the back button with image 16 at bottom right.
    */
   private static final void addMenuButtons(boolean leftButton,
            boolean rightButton)
   {
      int bw, bh, bx, by, rw, rh;
      
      GameUtil.setFontSize(8);
      
      bw = spriteBank.getImageWidth(15);
      bh = spriteBank.getImageHeight(15);
      
      bx = viewX + 1;
      by = viewY + 1;
      rw = viewWidth - 2;
      rh = viewHeight - 2;
      
      if (leftButton)
         placeButton(new UiElement(UiElement.BUTTON_SELECT,
                  spriteBank.images[15]), bw, bh, bx, by, rw, rh,
                  Graphics.BOTTOM | Graphics.LEFT);
      if (rightButton)
         placeButton(new UiElement(UiElement.BUTTON_BACK,
                  spriteBank.images[16]), bw, bh, bx, by, rw, rh,
                  Graphics.BOTTOM | Graphics.RIGHT);
   }
   
   /**
    * Grows the array by one slot at its end through UiElement.insertGap and stores the button
    * there.
    */
   private static void addButton(UiElement button)
   {
      final int index = buttons.length;
      buttons = UiElement.insertGap(buttons, index, 1);
      buttons[index] = button;
   }
   
   /**
    * Sizes the button, places it within the given rectangle according to the alignment flags, then
    * adds it.
    */
   public final static void placeButton(UiElement button, int width,
            int height, int bx, int by, int rw, int rh, int alignment)
   {
      button.setSize(width, height);
      button.layout(bx, by, rw, rh, alignment);
      addButton(button);
   }
   
   public final static void clearButtons()
   {
      buttons = new UiElement[0];
   }
   
   private static boolean buttonHits(int index)
   {
      return buttonPressed(buttons[index]);
   }
   
   private static boolean buttonPressed(UiElement button)
   {
      return pointerInRect(button.posX, button.posY, button.width,
               button.height);
   }
   
   /**
    * True when any button whose type equals the argument was pressed on this frame, as tested by
    * pointerInRect.
    */
   public final static boolean isButtonTypePressed(int type)
   {
      int i;
      for (i = buttons.length - 1; i >= 0; i--)
         if (buttons[i].type == type && buttonHits(i))
            return true;
      return false;
   }
   
   /**
    * Drawn from last to first, so the first button ends up on top.
    */
   private static final void drawButtons(Graphics g)
   {
      int i;
      for (i = buttons.length - 1; i >= 0; i--)
         buttons[i].draw(g);
   }
   
   /**
    * Advances the menu by one frame and returns -1 when nothing happened, the action id when an
    * item was run, or -2 once the player backs out of the page's own row. A state change chosen
    * here takes effect on the next call through pendingMenuState.
    */
   public static int updateMenu()
   {
      if (bobDirection && ++bobOffset >= 3)
         bobDirection = false;
      else if (!bobDirection && --bobOffset <= -3)
         bobDirection = true;
      
      // Entering a state drops the text widget and buttons and rebuilds them. State 0 always adds
      // the select button, and adds the back button only inside a sub-row or on row 2. States 1
      // and 2 show a text page with a back button, and state 3 at once schedules state 0.
      if (pendingMenuState >= 0)
      {
         menuState = pendingMenuState;
         pendingMenuState = -1;
         
         menuWidget = null;
         clearButtons();
         switch (menuState)
         {
         case 0:
            addMenuButtons(true,
                     menuPage != selectedRow || selectedRow == 2);
            break;
         case 1:
            addMenuButtons(false, true);
            menuWidget = new MenuWidget(0, viewWidth - 20, viewHeight - 28,
                     0xffffffff, 0xff000000, 0, 0);
            // Page 1 text comes from entry 20 of menu.pak, decoded as UTF-8; page 2 shows
            // pageTwoText.
            menuWidget.setText(GameUtil.decodeUtf8(GameUtil.readPakEntry(
                     "/menu.pak", 20)));
            break;
         case 2:
            addMenuButtons(false, true);
            menuWidget = new MenuWidget(2, viewWidth - 20, viewHeight - 28,
                     0xffffffff, 0xff000000, 0, 0);
            menuWidget.setText(pageTwoText);
            menuWidget.mode = 3;
            break;
         case 3:
            pendingMenuState = 0;
            break;
         }
      }
      
      byte result = -1;
      byte nextState = -1;
      
      switch (menuState)
      {
      case 1:
      case 2:
         menuWidget.update();
         // Back on a text page starts a transition and returns to the menu through state 3.
         // 0x20000 is the flag that keyToFlag gives codes -22, -7 and 22.
         if (isPressed(0x20000) || isButtonTypePressed(UiElement.BUTTON_BACK))
         {
            transitionOut();
            nextState = 3;
         }
         break;
      case 0:
         // Backing out happens on the back key, the back button, or a select on an item whose id
         // is 1. Pending settings are saved first.
         if (isPressed(0x20000) || isButtonTypePressed(UiElement.BUTTON_BACK)
                  || (menuItems[selectedRow][selectedCol] == 1
                           && (isPressed(0x50020) || isTouchInArea((byte)2) || isButtonTypePressed(UiElement.BUTTON_SELECT))))
         {
            if (menuDirty)
            {
               menuDirty = false;
               saveSlots(0);
            }
            
            if (selectedRow != menuPage) // jump back to the item that opened this row
            {
               // Searches every row for the item whose id equals this row's menuCursorRows entry;
               // if none is found, the target stays as it was.
               boolean found = false;
               for (byte i = 0; i < menuItems.length && !found; i++)
                  if (menuItems[i] != null)
                     for (byte k = 0; k < menuItems[i].length; k++)
                        if (menuItems[i][k] == menuCursorRows[selectedRow])
                        {
                           targetRow = i;
                           targetCol = k;
                           found = true;
                           break;
                        }
            }
            else
            {
               // -1 makes state 4 return -2, which leaves the menu.
               targetRow = -1;
            }
            
            nextState = 4;
         }
         else if (isPressed(0x50020) || isButtonTypePressed(UiElement.BUTTON_SELECT)
                  || isTouchInArea((byte)2))
         {
            // An item whose id matches menuCursorRows[i] opens row i when that row exists;
            // otherwise the id is run as an action and returned.
            boolean found = false;
            for (byte i = 0; i < menuCursorRows.length && !found; i++)
               if (menuItems[selectedRow][selectedCol] == menuCursorRows[i])
                  if (menuItems[i] != null)
                  {
                     targetRow = i;
                     targetCol = 0;
                     found = true;
                  }
            if (found)
               nextState = 4;
            else
               handleMenuAction(result = menuItems[selectedRow][selectedCol]);
         }
         else if (isPressed(0x4010) || isTouchInArea((byte)0))
         {
            // Left and right wrap around the row: with four items, left from column 0 moves to
            // column 3.
            selectedCol--;
            if (selectedCol < 0)
               selectedCol = (byte)(menuItems[selectedRow].length - 1);
         }
         else if (isPressed(0x8040) || isTouchInArea((byte)1))
         {
            selectedCol++;
            if (selectedCol >= menuItems[selectedRow].length)
               selectedCol = 0;
         }
         break;
      case 4:
         // After a jump, states 3 and then 0 follow, which rebuild the buttons for the new row.
         if (targetRow == -1)
         {
            result = -2;
         }
         else
         {
            selectedCol = targetCol;
            selectedRow = targetRow;
         }
         
         nextState = 3;
         break;
      case 3:
         nextState = 0;
         break;
      }
      
      if (nextState >= 0)
         pendingMenuState = nextState;
      
      return result;
   }
   
   public static void drawMenu(Graphics g)
   {
      // Browsing, settle and jump states show the current item between the bobbing arrows. Text
      // pages draw a black screen, a framed border, and the widget inset 12 pixels.
      switch (menuState)
      {
      case 0:
      case 3:
      case 4:
         // draw current menu item
         GameUtil.drawImageFlipped(g, menuBackground, itemLeftX, itemTopY, 0);
         GameUtil.drawImageFlipped(g, arrowImage, leftArrowX + bobOffset, arrowY,
                  0);
         GameUtil.drawImageFlipped(g, arrowImage, rightArrowX - bobOffset,
                  arrowY, 0);
         drawMenuItem(g, menuItems[selectedRow][selectedCol], menuCenterX,
                  menuY);
         break;
      case 1:
      case 2:
         GameUtil.fillRectColor(g, viewX, viewY, viewWidth, viewHeight,
                  0xff000000);
         
         int color = 0xffffffff;
         // Nine nested 1-pixel rectangles form the border; the color changes at rings 0, 3, 5 and
         // 7, giving bands 3, 2, 2 and 2 pixels wide.
         for (int i = 0; i < 9; i++)
         {
            switch (i)
            {
            case 0:
               color = 0xff76dce3;
               break;
            case 3:
               color = 0xff3496bf;
               break;
            case 5:
               color = 0xff07458b;
               break;
            case 7:
               color = 0xfffff200;
               break;
            }
            g.setColor(color);
            g.drawRect(viewX + i, viewY + i, viewWidth - (i << 1),
                     viewHeight - (i << 1));
         }
         
         menuWidget.paint(g, viewX + 12, viewY + 12);
         break;
      }
   }
   
   // area 0: left arrow, 1: right arrow, 2: current item
   private static boolean isTouchInArea(byte area)
   {
      // Hit-tests the latched pointer press against the layout from loadMenu. All three areas
      // share the arrow row's band, 14 pixels high, so the item area responds only inside that
      // band. Adding viewX and viewY back to the local position yields canvas coordinates.
      if (isPressed(0x8000000))
      {
         int x = getPointerLocalX() + viewX;
         int y = getPointerLocalY() + viewY;
         if (y >= arrowY && y <= arrowY + 14)
            if (x >= leftArrowX && x <= leftArrowX + 15 && area == 0)
               return true;
            else if (x >= rightArrowX && x <= rightArrowX + 15 && area == 1)
               return true;
            else if (x >= itemLeftX && x <= itemLeftX + 82 && area == 2)
               return true;
      }
      return false;
   }
}
