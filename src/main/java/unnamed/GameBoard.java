/*
 * Runs a falling-block puzzle on a MIDP screen, with all game data held in static fields.
 * startGame builds the shapes and the layout. update runs once per frame, advancing a state
 * machine held in state from the key code in GameCanvas.mappedKey and from the pointer handlers,
 * and paint redraws only what the dirty flags mark as changed. Locked cells live in columnBits,
 * one int bit mask per row counted up from the floor, with their piece types in cellGrid. A
 * falling piece moves in 16.16 fixed point and lands through movePiece and findDropRow, and full
 * rows are animated before lockPiece removes them.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Stack;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameBoard
{
   /**
    * Set at the top of each paint call; the drawing helpers that take no Graphics parameter draw
    * through it.
    */
   private static Graphics screen;
   /**
    * Game phase: -1 stopped or paused, 2 piece falling, 3 game-over animation, 4 full rows
    * animating, 5 hard drop, 6 short shake after a hard drop. startGame holds it at -1 while
    * building, which keeps update's layout rebuild from running.
    */
   private static int state = -100;
   /**
    * True when play was left mid-game, so saveAndReset keeps the stored record and offers
    * resuming; game over and a fresh level set it false.
    */
   private static boolean saved = false;
   private static Random random;
   private static TextFont blackFont = null;
   private static TextFont whiteFont;
   static BitmapFont textPainter;
   /**
    * Points by rows cleared at once, indexed by count minus one: one row gives 100, four rows give
    * 700.
    */
   private static int[] clearPoints = { 100, 250, 450, 700 };
   private static int level = 0;
   static int score = 0;
   private static int bonus = 0;
   private static Image[] infoIcons;
   private static int labelWidth;
   private static int hitColumn;
   private static Image boardBuffer;
   private static Image[] cellImages;
   /**
    * Three tier values per award group; awardIfEarned(i, ...) tests the group starting at i. In
    * this class: 0 seconds per level at most, 3 score, 6 exact number of games started, 9 stack
    * row at level-up, 12 and 15 rows per clear in successive clears, 18 rows of one piece type, 21
    * rotated pieces per level at most, 24 rows in one clear, 27 exact level.
    */
   public static final int[] awardThresholds = { 40,30,20, 5000,15000,25000, 2,5,10, 5,7,10, 2,3,4, 1,2,3, 1,2,3, 3,2,1, 2,3,4, 3,5,10, 1,3,5 };
   /**
    * One byte per award tier, nonzero once earned; entries 0 to 32 are the tiers and entry 33
    * records that all of them are earned.
    */
   public static byte[] awardFlags;
   /**
    * Moment the current level's timing started; its elapsed seconds feed award group 0. Pauses and
    * the time between save and load are added to it so they don't count.
    */
   private static long startTime = -1L;
   /**
    * Moment play started, shown as hh:mm in the side panel; it is shifted across pauses like
    * startTime.
    */
   private static long playStartTime = -1L;
   public static int progress = 0;
   /**
    * Count of new games, resumes excluded, persisted with the award flags by writeState.
    */
   private static long gamesStarted = 0L;
   private static int rotatedPieces = 0;
   private static boolean pieceNotRotated = false;
   /**
    * Rows removed by the previous lockPiece; unlike prevLines it survives landings that clear
    * nothing.
    */
   private static int prevClears = 0;
   /**
    * Rows removed by the previous piece; a landing without a clear sets it back to 0, so award
    * group 15 needs back-to-back clearing pieces.
    */
   private static int prevLines = 0;
   private static int screenHeight = 0;
   /**
    * During the level-up scroll, the time of the next scroll step; steps are scrollInterval ms
    * apart.
    */
   private static long nextScrollTime;
   private static boolean backgroundScrolling;
   /**
    * Pixels the board buffer is drawn higher during the scroll; it grows by cellSize per step and
    * returns to 0 on reaching scrollStep.
    */
   private static int scrollOffset;
   private static int scrollInterval;
   /**
    * Set when the board area needs repainting; paint clears it once drawn.
    */
   private static boolean dirty = true;
   private static boolean dialogOpen;
   /**
    * Rows of the open dialog; paint passes each to drawLines, one line height below the previous.
    */
   private static String[][] dialogRows;
   private static int dialogIcon = 0;
   private static int dialogX;
   private static int dialogY;
   private static int dialogWidth;
   private static int dialogHeight;
   /**
    * Dialogs waiting to be shown, each pushed as its wrapped rows followed by an Integer icon
    * index, so the icon pops first. Being a stack, the newest waiting dialog is shown next.
    */
   private static Stack dialogStack;
   /**
    * Time before which a held left or right key does not repeat; -1 means no key is repeating, so
    * the next press moves at once.
    */
   private static long deadline;
   private static int repeatDelay;
   private static int lastKey;
   /**
    * A sideways move that was blocked: -1 for none, or 0 or 1, the movePiece direction to try
    * again when the piece next crosses a grid line.
    */
   private static int pendingMove;
   /**
    * Cell matrix of the falling piece, rows top to bottom; nonzero entries are filled and 2 marks
    * a rotation pivot.
    */
   private static int[][] currentPiece;
   /**
    * Pixel position of the piece's top-left corner. While falling, pieceY is taken from
    * fixedPosition, so it is not always on the grid.
    */
   private static int pieceX;
   private static int pieceY;
   private static int cellSize;
   /**
    * Set one fallDelay ahead when a piece spawns or moves down, and to now + 4 ms when an
    * animation starts; states 3 and 4 derive their 4 ms redraw buckets from it.
    */
   private static long nextSpawnTime;
   /**
    * Milliseconds the piece takes to fall one cell; level-ups shrink it together with
    * baseFallDelay, and update copies baseFallDelay back each frame.
    */
   private static long fallDelay;
   private static long baseFallDelay;
   /**
    * Pixels added per movePiece(2) call: cellSize during a hard drop, otherwise 0.
    */
   private static int dropStep;
   private static int currentPieceType;
   private static int nextPieceType;
   private static int[][][] pieceShapes;
   /**
    * Row indices, counted from the floor, of the rows being cleared; the first pendingRowCount
    * entries are valid.
    */
   private static int[] pendingRows;
   /**
    * One animation value per cleared row, counting down from cellSize + 2 * animOffset;
    * drawClearing turns it into a block size.
    */
   private static int[] rowAnimOffsets;
   /**
    * movePiece sets it to 1 only as a flag that some row is full; startClearing replaces it with
    * the real count.
    */
   private static int pendingRowCount;
   /**
    * One fifth of a cell, the extra size a clearing or flashing block swells by before it shrinks.
    */
   private static int animOffset;
   private static int[] cellColors = { 0x00FF0000,0x0000FF00,0x0000FFFF,0x00FFFF00,0x00FF00FF,0x000000FF,0x00FFA500,0x00FFFFFF };
   /**
    * Requests a full repaint of the background, frame and side panel on the next paint.
    */
   private static boolean redrawAll;
   private static int nextLevelScore;
   private static int scoreStep;
   private static int tickCounter;
   private static int animSpeed;
   /**
    * In state 4, asks paint to draw the landed piece once before the clearing animation.
    */
   private static boolean needsRebuild;
   private static long pauseStart;
   private static long lastTickMillis;
   private static int fixedShift = 16;
   /**
    * Vertical piece position in pixels with fixedShift fraction bits, so a fall slower than one
    * pixel per frame still accumulates.
    */
   private static long fixedPosition = 0L;
   private static int dropStepsPerUpdate;
   /**
    * One bit mask per row: index 0 is a floor that is always -1, and index r is the r-th row up.
    * Bits 1 to columns are cells and every other bit is set, so the side walls block pieces and a
    * full row equals -1. The rows above rows let pieces entering from above be tested; movePiece
    * sets cell bits only up to row rows.
    */
   private static int[] columnBits;
   /**
    * Piece type of each locked cell, stored at cellGrid[r - 1][c - 1] for row r and bit column c.
    */
   private static int[][] cellGrid;
   private static int boardX;
   private static int boardY;
   private static int columns;
   private static int rows;
   private static int boardWidth;
   private static int boardHeight;
   /**
    * Draws the fading trail above the piece during a hard drop.
    */
   private static boolean showDropTrail;
   private static int[] backgroundColors = { 0x00E6E694,0x0096D292,0x00B4D5D6,0x009898CC,0x00D6ABD2,0x00E79C9B };
   /**
    * Height of one background colour band, the screen height.
    */
   private static int bgTile;
   /**
    * Scroll position of the background bands in pixels; it grows by cellSize per scroll step and
    * restarts at 0 for each new game.
    */
   private static int bgOffset = 0;
   private static int scrollStep;
   /**
    * Scroll pixels left in the current level-up scroll.
    */
   private static int scrollRemaining;
   private static int scrollDistance;
   /**
    * For each colour, an image whose alpha rises from 0 at the top to nearly opaque at the bottom,
    * drawn above the piece as the drop trail.
    */
   private static Image[] cellHighlights;
   private static int touchStartX;
   private static int touchLastY;
   private static int touchStartY;
   /**
    * Horizontal drag distance for one sideways move: half a cell when GameEngine.sizeClass is 3,
    * otherwise a whole cell.
    */
   private static int dragThreshold;
   private static long touchStartTime;
   private static long touchLastTime;
   private static boolean touching;
   /**
    * Gesture of the current touch: -1 none yet, so a release counts as a tap; 1 sideways drag; 2
    * downward swipe. Each one blocks the other kind for the rest of the touch.
    */
   private static int gestureState;
   private static int dragTolerance = 15;
   private static int hoverMargin = 10;
   /**
    * Distance of the diagonal hint sweep line from the top-left corner, growing by sweepStep per
    * update.
    */
   private static int sweepOffset;
   private static int highlightColor = 0x00FFFFFF;
   private static int sweepStep = 20;
   /**
    * Time when the next hint sweep may start; it is set hintDelay ms after a sweep ends.
    */
   private static long nextHintTime;
   private static long hintDelay = 10000L;
   private static boolean hintVisible = false;
   /**
    * Vertical shake applied to the board and locked cells: 2 and then -1 after a hard drop,
    * otherwise 0.
    */
   private static int yOffset;
   private static long pauseDeadline;
   private static int flashCounter;
   /**
    * Per row and column, a game-over countdown that starts at cellSize + 2 * animOffset.
    */
   private static int[][] flashTimers;
   /**
    * True when GameEngine.submitScore accepted the final score. saveAndReset then opens score
    * entry, and restarting by key is held back.
    */
   private static boolean awardPending;
   /**
    * Down-key timing: 1 while the key is not held, press time plus 300 ms once it is pressed, and
    * 0 when the key was already held as the piece spawned. Releasing before the stored time starts
    * a hard drop.
    */
   private static long autoDropTime;
   /**
    * When set, update rebuilds the layout and the board buffer before the next step.
    */
   private static boolean layoutDirty = false;

   /**
    * Draws according to state, and only what dirty, redrawAll and needsRebuild mark as changed. An
    * open dialog takes over the whole call. In states 2 and 5 the hint highlight is drawn on every
    * call while visible, even when nothing is dirty.
    */
   public static void paint(Graphics graphics)
   {
      screen = graphics;

      // While a dialog is open nothing else is drawn, and the dialog itself is drawn once per
      // dirty.
      if (dialogOpen)
      {
         if (dirty)
         {
            dirty = false;
            if (dialogOpen)
            {
               // dialogY is the vertical centre; the frame is three nested rectangles 4, 3 and 1
               // pixels outside the body.
               int dialogTop = dialogY - (dialogHeight >> 1);
               int frameLeft = dialogX - 2;
               int frameInnerW = dialogWidth + 2;
               int frameInnerH = dialogHeight + 2;
               int frameTop = dialogTop - 2;
               screen.setColor(0x00FEFFFF);
               screen.drawRect(frameLeft - 4, frameTop - 4, frameInnerW + 8, frameInnerH + 8);
               screen.setColor(0x0095A3CB);
               screen.fillRect(frameLeft - 3, frameTop - 3, frameInnerW + 6 + 1, frameInnerH + 6 + 1);
               screen.setColor(0x00425795);
               screen.drawRect(frameLeft - 1, frameTop - 1, frameInnerW + 2, frameInnerH + 2);
               fillGradient(GameCanvas.graphics, dialogX, dialogTop, dialogWidth, dialogHeight, 0x00102148, 0x00223869);
               String okText = GameEngine.getText("ok");
               int okW = whiteFont.stringWidth(okText) + 8;
               int okH = whiteFont.height;
               int okX = dialogX + (dialogWidth >> 1) - (okW >> 1);
               // The OK button is centred, 8 pixels wider than its text, and sits 2 pixels above
               // the dialog's bottom.
               int okY = dialogTop + dialogHeight - 2 - okH;
               screen.setColor(0x00425795);
               screen.fillRect(okX - 1, okY - 1, okW + 2, okH + 2);
               fillGradient(GameCanvas.graphics, okX, okY, okW, okH, 0x00102148, 0x00223869);
               whiteFont.drawText(okText, okX + (okW >> 1), okY + okH, Graphics.HCENTER | Graphics.BOTTOM);
               // Rows are centred vertically on dialogY. Their left inset is half a "W" width, or
               // an eighth of it when GameEngine.sizeClass is 0, matching the margin in
               // showDialog.
               int rowsTop = dialogY - (whiteFont.height * dialogRows.length >> 1);
               int halfW = whiteFont.stringWidth("W") >> 1;
               int textX = GameEngine.sizeClass == 0 ? halfW >> 2 : halfW;
               for (int r = 0; r < dialogRows.length; r++)
                  whiteFont.drawLines(dialogRows[r], dialogX + textX, rowsTop + r * whiteFont.height, Graphics.LEFT | Graphics.TOP);

               int iconW = GameEngine.iconSize;
               int iconH = GameEngine.iconSize;
               // The icon index is the award index passed to showDialog; the icon is placed at the
               // right edge with the same inset.
               GameEngine.drawIcon(0, screenHeight, dialogIcon, 0, 0, dialogX + dialogWidth - iconW - textX, dialogY - (iconH >> 1), iconW, iconH, false);
            }
         }
         return;
      }

      switch (state)
      {
         // States 5 and 2 draw the same things: frame and side panel when redrawAll is set, then
         // board, locked cells and falling piece.
         case 5:
         case 2:
         {
            if (dirty)
            {
               if (redrawAll)
               {
                  redrawAll = false;

                  screen.setColor(0x00243B6C);
                  screen.fillRect(0, 0, GameCanvas.screenWidth, screenHeight);
                  int bx = boardX;
                  int by = boardY;
                  int bw = boardWidth;
                  int bh = boardHeight;
                  screen.setColor(0x00FEFFFF);
                  screen.drawRect(bx - 4, by - 4, bw + 8, bh + 8);
                  screen.setColor(0x0095A3CB);
                  screen.fillRect(bx - 3, by - 3, bw + 6 + 1, bh + 6 + 1);
                  screen.setColor(0x00425795);
                  screen.drawRect(bx - 1, by - 1, bw + 2, bh + 2);
                  if (state != 1)
                     screen.drawImage(infoIcons[4], GameCanvas.screenWidth - boardX, screenHeight - 4, Graphics.RIGHT | Graphics.BOTTOM);
                  // Height of one info panel: a text line plus the icon, which drawInfoPanel lifts
                  // 5 pixels above the panel top, plus 4 pixels of padding.
                  int lineH = textPainter.getLineHeight() + infoIcons[0].getHeight() - 5 + 4;
                  // Height left for the next-piece preview after the pause button and four panels
                  // with 10-pixel gaps. Example on a 320-pixel screen with boardY 7, a 20-pixel
                  // button and lineH 40: 320 - 20 - 8 - 7 - 200 = 85.
                  int panelH = screenHeight - infoIcons[4].getHeight() - 8 - boardY - 4 * (lineH + 10);
                  // allPanels is true when four info panels fit. Otherwise the bonus panel is left out
                  // and panels use a text-only height.
                  boolean allPanels = true;
                  if (panelH < 0)
                  {
                     panelH = 20;
                     allPanels = false;
                  }

                  // Centres a labelWidth column in the space to the right of the board frame.
                  int panelX = boardX + boardWidth + 4 + (GameCanvas.screenWidth - boardX - boardWidth - 4 - labelWidth >> 1);
                  int[][] icon = pieceShapes[nextPieceType];
                  // Preview cells fit four cells into both the preview height and the column
                  // width, and never exceed board cells. With panelH 85, labelWidth 40 and
                  // cellSize 17 this gives min(21, 10, 17) = 10.
                  int cell = Math.min(panelH >> 2, Math.min(labelWidth >> 2, cellSize));
                  int iconX = panelX + (labelWidth - icon[0].length * cell >> 1);
                  drawPiece(icon, nextPieceType, iconX, boardY, cell);
                  // Panels start below a four-cell preview area, centred in the spare height.
                  int lineY = boardY + (cell << 2) + 10 + (panelH - (cell << 2) >> 1);
                  int panelLineH = allPanels ? lineH : textPainter.getLineHeight() + 4;
                  drawInfoPanel(infoIcons[0], level + "", panelX, lineY, labelWidth, panelLineH);
                  lineY += panelLineH + 10;
                  drawInfoPanel(infoIcons[1], score + "", panelX, lineY, labelWidth, panelLineH);
                  lineY += panelLineH + 10;
                  if (allPanels)
                  {
                     drawInfoPanel(infoIcons[2], bonus + "", panelX, lineY, labelWidth, panelLineH);
                     lineY += panelLineH + 10;
                  }
                  int minutes;
                  // Elapsed whole minutes since playStartTime, split into hours and minutes:
                  // 3900000 ms gives 65 minutes, shown as 01:05. The clock only changes when
                  // redrawAll repaints the panel.
                  int hours = (minutes = (int)((Main.lastFrameTime - playStartTime) / 1000L / 60L)) / 60;
                  minutes %= 60;
                  drawInfoPanel(infoIcons[3], (hours < 10 ? "0" : "")+ hours+":"+(minutes < 10 ? "0" : "")+minutes, panelX, lineY, labelWidth, panelLineH);
               }
               dirty = false;
               // The buffer resets the board area, so locked cells and the piece are drawn over it
               // again every time anything changed.
               drawBuffer();
               drawLockedCells();
               drawPiece(currentPiece, currentPieceType, pieceX, pieceY, cellSize);
            }
            // The sweep is redrawn outside the dirty check because sweepOffset moves every update.
            if (hintVisible)
            {
               // Each locked cell is redrawn, then gets a light streak if the sweep line has
               // passed its top-left corner by less than cellSize + hoverMargin.
               int lastCol  = columns + 1;
               int bits;
               for (int row = 1; row < columnBits.length; row++)
               {
                  bits = columnBits[row];
                  for (int col = 1; col < lastCol; col++)
                  {
                     if ((bits >> col & 1) == 1)
                     {
                        drawCellAt(col, row);

                        int cx = boardX + (col - 1) * cellSize;
                        int cy = screenHeight - boardY - row * cellSize;
                        int dist;
                        if ((dist = hintDistance(cx, cy)) > 0 && dist < cellSize + hoverMargin)
                        {
                           // max is the bevel thickness and inner the cell length beside it.
                           int max = Math.max(cellSize >> 3, 1);
                           int inner = cellSize - max;
                           // fill is the front of a streak hoverMargin long that runs down the
                           // left bevel and then right along the bottom. It is scaled so the front
                           // travels hoverMargin + 2 * inner while dist crosses its range. Example
                           // with cellSize 17, bevel 2, inner 15, hoverMargin 34 and dist 20: fill
                           // = 20 * 64 / 51 = 25.
                           int fill = dist * (hoverMargin + (inner << 1)) / (cellSize + hoverMargin);
                           screen.setColor(highlightColor);
                           int fx = cx + max;
                           // Vertical part: path pixels fill - hoverMargin to fill, clipped to the
                           // left edge's 0 to inner; in the example this is cy to cy + 15.
                           int fy = cy + Math.max(0, fill - hoverMargin);
                           int fyEnd = Math.min(cy + inner, cy + fill);
                           if (fill <= inner + hoverMargin)
                              screen.fillRect(fx, fy, max, fyEnd - fy);

                           // Horizontal part: the path beyond inner, laid along the bottom; in the
                           // example it runs from cx + 2 to cx + 12.
                           int hx = cx + max + Math.max(fill - inner - hoverMargin, 0);
                           int hxEnd = Math.min(cx + cellSize, cx + max + fill - inner);
                           int hy = cy + cellSize - (max << 1);
                           if (fill > inner)
                              screen.fillRect(hx, hy, hxEnd - hx, max);
                        }
                     }
                  }
               }
            }
            break;
         }

         // Game over shows the board background with the shrinking locked cells from drawFlashes;
         // locked cells are not drawn separately.
         case 3:
         {
            drawBuffer();
            drawFlashes();
            break;
         }

         // Row clearing: needsRebuild draws the landed piece once, and each dirty frame draws the
         // board with cleared rows empty and the animated blocks over them.
         case 4:
         {
            if (needsRebuild)
            {
               needsRebuild = false;
               drawBuffer();
               drawLockedCells();
               drawPiece(currentPiece, currentPieceType, pieceX, pieceY, cellSize);
            }
            if (dirty)
            {
               dirty = false;
               drawBuffer();
               drawLockedCells();
               drawClearing();
            }
            break;
         }

         // Landing shake: the board and locked cells without a falling piece, moved by yOffset.
         case 6:
         {
            if (dirty)
            {
               dirty = false;
               drawBuffer();
               drawLockedCells();
            }
            break;
         }
      }
   }

   /**
    * Ends the game screen and returns to menu screen 0. The record is written first; if play was
    * not left mid-game, the whole store is then deleted, so hasSave reports nothing and no resume
    * is offered.
    */
   private static void saveAndReset()
   {
      GameEngine.leaveGame();
      saveGame();
      System.gc();
      boolean wasSaved = saved;
      if (saved)
         saveGame();
      else
      {
         try
         {
            RecordStore.deleteRecordStore("_cat");
         }
         catch (Exception e1) {}
      }
      GameEngine.canResume = wasSaved;
      GameEngine.refreshMenu();
      GameEngine.inGame = false;
      GameEngine.setScreen(0, true);
      // awardPending comes from GameEngine.submitScore when the piece overflowed.
      if (awardPending)
      {
         GameEngine.showScoreEntry();
         awardPending = false;
      }
   }


   /**
    * Prepares fonts, icons, layout, board arrays and shapes, starts a new level, and then either
    * restores the stored game or counts a new game. state becomes 2 only at the end, so until then
    * update's switch matches no case.
    */
   public static final void startGame(boolean resumeSaved)
   {
      state = -1;
      screenHeight = GameCanvas.screenHeight;
      random = new Random(System.currentTimeMillis());
      blackFont = new TextFont(0, Font.SIZE_SMALL);
      whiteFont = new TextFont(0x00FFFFFF, Font.SIZE_SMALL);
      (infoIcons = new Image[5])[0] = GameEngine.images[18];
      infoIcons[1] = GameEngine.images[19];
      infoIcons[3] = GameEngine.images[22];
      infoIcons[4] = GameEngine.images[21];
      infoIcons[2] = GameEngine.images[20];
      dialogStack = new Stack();

      columns = 10;
      rows = 18;
      // layoutBoard reads infoIcons, textPainter, rows and columns, so these must be set first.
      layoutBoard();
      // Index 0 is the floor, then rows grid rows, then four spare rows above for a piece entering
      // from above; pieces are at most four cells tall.
      columnBits = new int[rows + 1 + 4];
      cellGrid = new int[rows][columns];
      pendingRows = new int[rows + 1];
      (pieceShapes = new int[7][][])[0] = new int[][] { { 1, 1 }, { 1, 1 } };
      pieceShapes[1] = new int[][] { { 0, 1, 0, 0 }, { 0, 1, 1, 0 }, { 0, 0, 1, 0 } };
      pieceShapes[2] = new int[][] { { 0, 0, 1 }, { 0, 1, 1 }, { 0, 1, 0 }, { 0, 0, 0 } };
      pieceShapes[3] = new int[][] { { 0, 1, 0 }, { 1, 2, 1 } };
      pieceShapes[4] = new int[][] { { 1, 1 }, { 2, 0 }, { 1, 0 } };
      pieceShapes[5] = new int[][] { { 1, 1 }, { 0, 2 }, { 0, 1 } };
      pieceShapes[6] = new int[][] { { 0, 1, 0 }, { 0, 1, 0 }, { 0, 1, 0 }, { 0, 1, 0 } };

      scoreStep = 800;
      // Resets the board and counters and spawns the first piece; a resumed game then overwrites
      // them from the record.
      resetLevel(false);

      if (resumeSaved)
      {
         loadGame();
         // Rotation is not stored, so a resumed piece starts in its stored-shape orientation.
         currentPiece = pieceShapes[currentPieceType];
      }
      else
      {
         // The tiers at index 6 test exact counts of new games.
         gamesStarted++;
         awardIfEarned(6, true, gamesStarted == awardThresholds[6], gamesStarted == awardThresholds[7], gamesStarted == awardThresholds[8]);
      }
      resetHint();
      GameEngine.playMusic(musicTrack(), -1);
      state = 2;
   }

   /**
    * Queues text as a dialog with an award icon and opens the next queued dialog if none is open;
    * passing null only opens a waiting one. The dialog spans the screen width less a margin on
    * each side of half a "W" width, or an eighth of it when sizeClass is 0.
    */
   private static void showDialog(String text, int selection)
   {
      int glyphW = whiteFont.stringWidth("W") >> 1;
      int gapX;
      dialogX = gapX = GameEngine.sizeClass == 0 ? glyphW >> 2 : glyphW;
      dialogY = screenHeight >> 1;
      dialogWidth = GameCanvas.screenWidth - (gapX << 1);
      if (text != null)
      {
         // Text wraps to the dialog width less both margins and the icon.
         dialogStack.push( GameEngine.wrapText(text, whiteFont, dialogWidth - (gapX << 1) - GameEngine.iconSize));
         dialogStack.push(new Integer(selection));
      }
      if (dialogStack.size() == 0)
      {
         return;
      }
      // An open dialog keeps its content; the new one waits on the stack.
      if (! dialogOpen )
      {
         dialogIcon = ((Integer)dialogStack.pop()).intValue();
         dialogRows = (String[][])dialogStack.pop();
      }
      // Height is the text rows plus four lines, but no less than the icon plus three lines: with
      // 3 rows of 12-pixel text and a 32-pixel icon, max(84, 68) = 84.
      dialogHeight = Math.max(whiteFont.height * (dialogRows.length + 4), GameEngine.iconSize + whiteFont.height * 3);
      dialogOpen = true;
      dirty = true;
      GameEngine.playSound( 4, 1);
   }

   /**
    * Called once per frame. An open dialog consumes all input; otherwise update runs the step of
    * the current state and then decides which key codes stay in GameCanvas.mappedKey. Left, right
    * and down stay latched while state is 2, so holding them repeats, and their release arrives
    * through GameCanvas.keyUp.
    */
   public static final void update()
   {
      if (dialogOpen)
      {
         // Keys 9 and 10 close the dialog; any other key leaves it open.
         int sel = GameCanvas.mappedKey != 9 && GameCanvas.mappedKey != 10 ? 0 : 1;
         boolean handled;
         if (dialogOpen)
         {
            // Closing shows the next waiting dialog, if any; play resumes only when none is left.
            if ( !(dialogOpen = sel == 0) )
               showDialog(null, 0);
            handled = dialogOpen;
         }
         else
         {
            handled = false;
         }
         if (! handled )
            resume(false);
         GameCanvas.mappedKey = -1;
      }
      else
      {
         // A layout change discards the board buffer so layoutBoard builds one at the new size,
         // and forces every part to repaint.
         if (layoutDirty && state != -1)
         {
            boardBuffer = null;
            layoutBoard();
            layoutDirty = false;
            dirty = true;
            redrawAll = true;
            needsRebuild = true;
         }
         switch (state)
         {
            case 2:
            {
               updateHint();

               switch (GameCanvas.mappedKey)
               {
                  case 1:
                  case 2:
                  {
                     lastKey = GameCanvas.mappedKey;
                     // A held key waits for deadline; a first press finds deadline at -1 and moves
                     // immediately.
                     if (deadline >= Main.lastFrameTime && deadline != -1L)
                        break;
                     // Repeat interval: 300 ms after the first press, then each one is 100/256 of
                     // the previous, so 300, 117, 45 and 17 ms as the key stays held.
                     repeatDelay = deadline == -1L ? 300 : repeatDelay * 100 >> 8;
                     deadline = Main.lastFrameTime + repeatDelay;
                     // Key 2 moves one cell toward larger x, key 1 toward smaller x.
                     movePiece(GameCanvas.mappedKey == 2 ? 1 : 0);
                     break;
                  }
                  case 3:
                  case 9:
                  {
                     rotatePiece();
                     break;
                  }
                  case 4:
                  {
                     // A held down key speeds the fall by a quarter cell per frame. The first
                     // frame of a press also opens the 300 ms window in which releasing starts a
                     // hard drop.
                     boostFall();
                     if (autoDropTime == 1L)
                        autoDropTime = Main.lastFrameTime + 300L;
                     break;
                  }
                  case 11:
                  {
                     // Leaves the game with its state kept for resuming, then calls AdSdk.showAd;
                     // when that returns false, Main.started is cleared.
                     pause(true);
                     if (! AdSdk.showAd())
                        Main.started = false;
                     return;
                  }
               }
               if (backgroundScrolling)
               {
                  // Each scroll step, scrollInterval ms apart, moves the buffer up by cellSize.
                  // Every scrollStep pixels the background is redrawn with the bands advanced and
                  // the shift restarts; since scrollDistance is eight scrollSteps, a level-up
                  // scroll ends after eight redraws.
                  if (Main.lastFrameTime  > nextScrollTime)
                  {
                     nextScrollTime = Main.lastFrameTime  + scrollInterval;
                     bgOffset += cellSize;
                     if (( scrollOffset += cellSize ) >= scrollStep)
                     {
                        scrollRemaining -= scrollStep;
                        scrollOffset = 0;
                        drawBackground();
                     }
                     if (scrollRemaining <= 0)
                     {
                        backgroundScrolling = false;
                        yOffset = 0;
                     }
                     dirty = true;
                  }
               }
               // Changing key ends any repeat, so the new key moves at once.
               if (GameCanvas.mappedKey != lastKey)
               {
                  lastKey = -1;
                  deadline = -1L;
               }
               long now;
               int moved;
               // A gap of two seconds or more since the last fall step stops the game and leaves
               // it saved, instead of moving the piece by the whole gap.
               if ((now = System.currentTimeMillis()) - lastTickMillis >= 2000L)
               {
                  pause(true);
                  moved = 0;
               }
               else
               {
                  int prevY = pieceY;
                  // The piece falls cellSize pixels per fallDelay ms in fixed point. Example: 50
                  // ms at fallDelay 500 and cellSize 17 adds (50 * 17 << 16) / 500 = 111411, about
                  // 1.7 pixels.
                  fixedPosition += ((now - lastTickMillis) * cellSize << fixedShift) / fallDelay;
                  lastTickMillis = now;
                  // snapY is the grid line at or above the new pieceY, for positions on the board.
                  int snapY = (pieceY = (int) (fixedPosition >> fixedShift)) - (pieceY - boardY) % cellSize;
                  // When the piece crossed that grid line in this frame, a blocked sideways move
                  // is retried with the piece on the line. If it still fails, the piece keeps its
                  // fractional position; the request is dropped either way.
                  if (pendingMove != -1 && pieceY >= snapY && prevY < snapY)
                  {
                     int savedY = pieceY;
                     pieceY = snapY;
                     if (movePiece(pendingMove) != -1)
                        pieceY = savedY;
                     pendingMove = -1;
                  }
                  moved = prevY != pieceY ? 1 : 0;
               }
               if (moved != 0)
               {
                  // dropStep is 0 outside a hard drop, so this call only checks whether the new
                  // position has landed.
                  nextSpawnTime = Main.lastFrameTime  + fallDelay;
                  movePiece(2);
               }
               fallDelay = baseFallDelay;
               break;
            }
            case 3:
            {
               int oldTick = tickCounter;
               // The screen is redrawn only when the 4 ms bucket of the clock changes.
               tickCounter  = (int) ((nextSpawnTime - Main.lastFrameTime ) / 4L);
               dirty = oldTick != tickCounter ;
               // The animation ends when every countdown already started is at or below zero.
               // flashOn starts at 1 from the second update on, and any countdown still running
               // clears it.
               int flashOn = flashCounter > 0 ? 1 : 0;
               for (int row = 1; row < flashTimers.length ; row++)
               {
                  // Rows join from the top of the board downward, one more each update, and within
                  // a row the first flashCounter columns run, so the effect spreads diagonally
                  // from the top-left.
                  if (rows - row <= flashCounter )
                  {
                     int count = Math.min(flashCounter , columns );
                     for (int col = 0; col < count ; col++)
                     {
                        flashTimers[row][col]--;
                        if (flashTimers[row][col] > 0)
                           flashOn = 0;
                     }
                  }
               }
               flashCounter ++;
               // Once every countdown is done, the game is left without keeping a resumable
               // record.
               if (flashOn != 0)
               {
                  saved = false;
                  saveAndReset();
               }
               // Key 9 starts a new game from scratch unless a score entry is waiting.
               if (GameCanvas.mappedKey == 9)
               {
                  if (awardPending)
                     break;
                  resetLevel(true);
               }
               else if (GameCanvas.mappedKey == 11)
               {
                  saved = false;
                  saveAndReset();
               }
               break;
            }

            case 4:
            {
               // The row animation ends when the last cleared row's value falls below 5; lockPiece
               // then removes the rows.
               if (rowAnimOffsets[rowAnimOffsets.length - 1] < 5)
               {
                  lockPiece();
               }
               else
               {
                  int oldTick = tickCounter;
                  tickCounter  = (int) ((nextSpawnTime - Main.lastFrameTime ) / 4L);
                  dirty = oldTick != tickCounter;
                  int lastIdx = rowAnimOffsets.length - 1;
                  int target = cellSize + (animOffset << 1);
                  // Rows start in order. Each update decrements every row up to the first one not
                  // started, and that one starts once its predecessor has shrunk below cellSize;
                  // later rows wait untouched at the start value.
                  for (int i = 0; i < rowAnimOffsets.length; i++)
                  {
                     rowAnimOffsets[i] -= animSpeed;
                     if (i < lastIdx && rowAnimOffsets[i + 1] == target)
                     {
                        if (rowAnimOffsets[i] < cellSize)
                           rowAnimOffsets[i + 1] -= animSpeed;
                        break;
                     }
                  }
               }
               break;
            }

            // Hard drop moves dropStepsPerUpdate cells per update until the piece lands. It then
            // scores 10 and moves to state 6, unless the piece ended the game.
            case 5:
            {
               updateHint();
               // Row of the piece top before the drop. addScore ignores the amount for kind 1, so
               // each hard drop adds 10.
               int landRow = rows - pieceY/cellSize;
               int found = -1;
               dropStep = cellSize;
               int tries = dropStepsPerUpdate;
               // Up to dropStepsPerUpdate one-cell steps, stopping as soon as movePiece reports a
               // landing.
               for (; --tries >= 0 && found == -1; found = movePiece(2))
                  showDropTrail = true;
               if (found != -1)
               {
                  dropStep = 0;
                  // A piece that overflowed has set the game-over state, which stays.
                  if (state == 3)
                     break;
                  addScore( 1, landRow - found );
                  // The deadline is met at once, so the next update of state 6 begins the 40 ms
                  // phase.
                  pauseDeadline = Main.lastFrameTime ;
                  state = 6;
                  yOffset = 2;
                  GameEngine.playSound( 9, 1);
               }
               break;
            }

            case 6:
            {
               // The shake runs in phases: yOffset 2 from the landing, then -1 for 40 ms, then 0.
               // With no full rows, play resumes and the fall timers restart so the shake is not
               // counted; otherwise the clearing animation that movePiece held back for hard drops
               // starts now.
               if (Main.lastFrameTime  - pauseDeadline > 0L)
               {
                  dirty = true;
                  if (yOffset == -1)
                  {
                     yOffset = 0;
                     if (pendingRowCount == 0)
                     {
                        state = 2;
                        resetTimers();
                        prevLines = 0;
                     }
                     else
                        startClearing();
                  }
                  else
                  {
                     pauseDeadline = Main.lastFrameTime  + 40L;
                     yOffset = -1;
                  }
               }
               break;
            }
         }
         // Only left, right and down stay latched, and only in state 2; every other key is
         // consumed in this frame and the repeat timer is cleared.
         if ((GameCanvas.mappedKey != 4 && GameCanvas.mappedKey != 1 && GameCanvas.mappedKey != 2) || state != 2)
         {
            deadline = -1L;
            GameCanvas.mappedKey = -1;
         }
         // Releasing down within its 300 ms window hard-drops the piece. Releasing left or right
         // also clears the latched key.
         if (GameCanvas.keyUp)
         {
            GameCanvas.keyUp = false;
            if (GameCanvas.mappedKey == 4)
            {
               if (autoDropTime > Main.lastFrameTime )
                  state = 5;
               autoDropTime = 1L;
            }
            else if (GameCanvas.mappedKey != 1 && GameCanvas.mappedKey != 2)
               return;
            GameCanvas.mappedKey = -1;
         }
      }
   }
   /**
    * Stops play. After game over nothing can be resumed. Otherwise a running row animation is
    * completed first, so no marker rows are stored, and the pause time is noted so resume and
    * saveGame can discount it. restart leaves to the menu through saveAndReset.
    */
   public static final void pause(boolean restart)
   {
      if (state == 3)
         saved = false;
      else
      {
         if (state == 4)
            lockPiece();
         pauseStart = System.currentTimeMillis();
         saved = true;
         state = -1;
      }
      if (restart)
         saveAndReset();
   }


   /**
    * Makes the waiting piece current, draws a new waiting type, and places the piece above the
    * board, centred: a 3-wide matrix on 10 columns starts (10 - 3) >> 1 = 3 cells in. Key repeat
    * and the fixed-point fall restart from this position.
    */
   private static void spawnPiece()
   {
      nextSpawnTime = Main.lastFrameTime  + fallDelay;
      deadline = -1L;
      lastKey = -1;
      repeatDelay = 117;
      currentPieceType = nextPieceType;
      nextPieceType = randomInt( 0, pieceShapes.length - 1);
      currentPiece = pieceShapes[currentPieceType];
      pieceX = boardX + (columns - currentPiece[0].length >> 1) * cellSize;
      pieceY = boardY - currentPiece.length * cellSize;
      resetTimers();
      showDropTrail = false;
      pendingMove = -1;
      // A down key still held from the previous piece gets autoDropTime 0, so releasing it cannot
      // hard-drop the new piece and holding it stays a boost; any other latched key is dropped.
      if (GameCanvas.mappedKey == 4)
         autoDropTime = 0L;
      else
      {
         autoDropTime = 1L;
         GameCanvas.mappedKey = -1;
      }
      redrawAll = true;
      pieceNotRotated = true;
   }

   /**
    * Clears the board and all per-game counters and spawns the first piece; advance also sets
    * state 2, for a restart from game over.
    */
   private static void resetLevel(boolean advance)
   {
      if (advance)
         state = 2;
      nextPieceType = randomInt( 0, pieceShapes.length - 1);
      // The floor is fully set, and every other row gets only its wall bits. For 10 columns, ((1
      // << 10) - 1) << 1 covers bits 1 to 10, and its complement covers the rest.
      columnBits[0] = -1;
      for (int row = 1; row < columnBits.length; row++)
         columnBits[row] = ~((1 << columns) - 1 << 1);
      fallDelay = 500L;
      baseFallDelay = 500L;
      spawnPiece();
      scoreStep = 800;
      nextLevelScore = 800;
      backgroundScrolling = false;
      resetHint();
      dirty = true;
      redrawAll = true;
      bonus = 0;
      score = 0 ;
      level = 1;
      awardPending = false;
      saved = false;
      bgOffset = 0;
      autoDropTime = 1L;
      startTime = Main.lastFrameTime ;
      playStartTime = Main.lastFrameTime ;
      rotatedPieces = 0;
   }


   /**
    * Clips to the board. The clip also holds for the cells and piece that paint draws next, so
    * parts above the board top stay hidden.
    */
   private static void drawBuffer()
   {
      screen.setClip(boardX, boardY, boardWidth + 1, boardHeight);
      int shift = backgroundScrolling ? scrollOffset : 0 ;
      // During the scroll the buffer is drawn scrollOffset pixels higher; yOffset adds the
      // landing shake.
      screen.drawImage(boardBuffer, boardX, boardY - shift + yOffset, Graphics.LEFT | Graphics.TOP);
   }

   /**
    * Draws every set cell bit through drawCellAt; rows that startClearing set to 1 have no cell
    * bits and so draw empty.
    */
   private static void drawLockedCells()
   {
      int lastCol = columns + 1;
      int bits;
      for (int row = 1; row < columnBits.length; row++)
      {
         bits = columnBits[row];
         for (int col = 1; col < lastCol; col++)
            if ((bits >> col & 1) == 1)
               drawCellAt(col, row);
      }
   }

   /**
    * Mixes two RGB colours channel by channel, amount percent of c1 and the rest of c2, clamped to
    * 0..255. Example: blendColor(0xFF0000, 0, 70) gives red 255 * 70 / 100 = 178, so 0xB20000.
    * Amounts above 100 push away from c2 and are clamped.
    */
   private static int blendColor(int c1, int c2, int amount)
   {
      int result = 0;
      for (int shift = 0; shift < 24; shift += 8)
      {
         int mixed;
         int clamped;
         result |= ((clamped = (mixed = ((c1 >> shift & 255) * amount + (c2 >> shift & 255) * (100 - amount)) / 100) > 255 ? 255 : mixed) < 0 ? 0 : clamped) << shift;
      }
      return result;
   }

   /**
    * Fills h one-pixel rows from fromColor toward toColor. Each channel difference is scaled by
    * 65536 / h, so row i adds difference * i / h to each channel. Example: h 4 from black to
    * 0xFF0000 gives step 16384 and red 0x7F on row 2.
    */
   private static void fillGradient(Graphics g, int x, int y, int w, int h, int fromColor, int toColor)
   {
      if (h == 0)
         return;
      int stepSize = 65536 / h;
      int fromR = fromColor & 16711680;
      int fromG = fromColor & 65280;
      int fromB = fromColor & 255;
      // dR is the red difference times the step, which already lands in the red bit position;
      // green is shifted down 8 and blue 16 when used.
      int dR = ((toColor & 16711680) - fromR >> 16) * stepSize;
      int dG = ((toColor & 65280) - fromG >> 8) * stepSize;
      int dB = ((toColor & 255) - fromB) * stepSize;
      int curY = y;

      for (int i = 0; i < h; i++)
      {
         g.setColor(fromR + dR * i & 16711680 | fromG + (dG * i >> 8) & 65280 | fromB + (dB * i >> 16) & 255);
         g.fillRect(x, curY, w, 1);
         curY++;
      }

      int rest;
      if ((rest = y + h - curY) > 0)
         g.fillRect(x, curY, w, rest);
   }

   /**
    * Cells at board size use the prebuilt image; other sizes, such as the next-piece preview, draw
    * the block directly.
    */
   private static void drawCell(int x, int y, int size, int colorIndex)
   {
      if (size == cellSize)
         screen.drawImage(cellImages[colorIndex], x, y, Graphics.LEFT | Graphics.TOP);
      else
         drawBlock(screen, x, y, size, colorIndex);
   }

   /**
    * Draws a bevelled block. In states 3 and 4, colorIndex is an RGB colour the caller has already
    * blended; otherwise it indexes cellColors, and an index outside the array is used as a colour.
    * The layers are a 70% base, an 80% lighter face leaving a bevel on the left and bottom, small
    * 60% highlights and a gradient face. The outline is left off animated blocks of 10 pixels or
    * less.
    */
   private static void drawBlock(Graphics g, int x, int y, int size, int colorIndex)
   {
      boolean useColors = state != 4 && state != 3;
      int color = colorIndex;
      try
      {
         color = useColors ? cellColors[colorIndex] : colorIndex;
      }
      catch (Exception e1) {}
      g.setColor(blendColor(color, 0, 70));
      g.fillRect(x, y, size, size);
      int bevel = Math.max(size >> 3, 1);
      g.setColor(blendColor(color, 16777215, 80));
      g.fillRect(x + bevel, y, size - bevel, size - bevel);
      g.setColor(blendColor(color, 16777215, 60));
      g.fillRect(x + bevel, y + size - bevel * 3, bevel, bevel << 1);
      g.fillRect(x + (bevel << 1), y + size - (bevel << 1), bevel, bevel);
      fillGradient(g, x + (bevel << 1), y, size - (bevel << 1), size - (bevel << 1), blendColor(color, 16777215, 40), blendColor(color, 0, 70));
      if (useColors || size > 10)
      {
         g.setColor(blendColor(color, 0, 40));
         g.drawRect(x, y, size, size);
      }
   }

   /**
    * Row r's top is r cells above the bottom edge screenHeight - boardY, plus the shake offset.
    * Column c is bit c, so it is drawn c - 1 cells from boardX.
    */
   private static void drawCellAt(int col, int row)
   {
      drawCell( boardX + (col - 1) * cellSize, yOffset + (screenHeight - boardY) - row * cellSize, cellSize, cellGrid[row-1][col-1]);
   }

   /**
    * Draws each nonzero cell of shape. During a hard drop it also draws the trail image above the
    * topmost cell of each column, anchored by its bottom at that cell's top.
    */
   private static void drawPiece(int[][] shape, int colorIndex, int x, int y, int size)
   {
      for (int r = 0; r < shape.length; r++)
         for (int c = 0; c < shape[r].length; c++)
            if (shape[r][c] != 0)
               drawCell(x + c * size, y + r * size, size, colorIndex);
      if (showDropTrail && size == cellSize && cellHighlights[0] != null)
      {
         Image highlight = cellHighlights[colorIndex];
         int shapeW = shape[0].length;
         for (int c = 0; c < shapeW; c++)
         {
            for (int r = 0; r < shape.length; r++)
            {
               if (shape[r][c] != 0)
               {
                  screen.drawImage(highlight, x + c * size, y + r * size, Graphics.LEFT | Graphics.BOTTOM);
                  break;
               }
            }
         }
      }
   }
   /**
    * Gradient box with an outline. An icon is drawn centred, 5 pixels above the top so it overlaps
    * the frame, and the text is centred in the space left below it.
    */
   private static void drawInfoPanel(Image icon, String text, int x, int y, int w, int h)
   {
      fillGradient(screen, x, y, w, h, 0x00102148, 0x00223869);
      screen.setColor(0x0061739C);
      screen.drawRect(x, y, w, h);
      int textY ;
      if (icon != null)
      {
         int bottom = y + h;
         y = y - 5;
         screen.drawImage(icon, x + ((w) >> 1), y, Graphics.HCENTER | Graphics.TOP);
         textY = y + icon.getHeight();
         textY +=  (bottom - textY - textPainter.lineHeight) >> 1;
      }
      else
         textY = y + ( ((h) - (textPainter.lineHeight )) >> 1 );
      textPainter.drawText(screen, text, x + (w >> 1), textY, Graphics.HCENTER | Graphics.TOP);
   }

   /**
    * kind 0 adds clearPoints for amount rows (1 to 4); kind 1 adds 10 and ignores amount. Each
    * time the score reaches nextLevelScore the level rises, the next gap grows by 150/128 and the
    * fall delay shrinks by 115/128. From the start values, level 2 comes at 800 and level 3 at
    * 1737 (gap 937), and the delay drops from 500 ms to 449 ms.
    */
   private static void addScore(int kind, int amount)
   {
      switch (kind)
      {
         case 0:
            score+=clearPoints[amount -1];
            break;
         case 1:
            score += 10 ;
            break;
      }

      // This is a loop, so one large gain can raise several levels.
      while (score>= nextLevelScore )
      {
         long secondsSince = (Main.lastFrameTime  - startTime) / 1000L;
         startTime = Main.lastFrameTime ;
         level++;
         scoreStep = scoreStep * 150 >> 7;
         nextLevelScore += scoreStep;
         baseFallDelay = fallDelay = baseFallDelay * 115L >> 7;
         // Starts the background scroll that marks the level-up.
         nextScrollTime = Main.lastFrameTime  + scrollInterval;
         backgroundScrolling = true;
         scrollOffset = 0;
         scrollRemaining = scrollDistance;
         awardIfEarned(27, true, level == awardThresholds[27], level == awardThresholds[28], level == awardThresholds[29]);
         awardIfEarned(0, true, secondsSince <= awardThresholds[0], secondsSince <= awardThresholds[1], secondsSince <= awardThresholds[2]);
         awardIfEarned(21, true, rotatedPieces <= awardThresholds[21], rotatedPieces <= awardThresholds[22], rotatedPieces <= awardThresholds[23]);
         rotatedPieces = 0;
         // Row of the current piece's top, at least 1, tested against award group 9.
         int snapY = pieceY - (pieceY - boardY) % cellSize;
         int stack = Math.max((screenHeight - boardY - snapY) / cellSize, 1);
         awardIfEarned(9, true, stack >= awardThresholds[9], stack >= awardThresholds[10],stack >= awardThresholds[11]);
         // The track from musicTrack changes at levels 4 and 7.
         if (level == 4 || level == 7)
         {
            Main.sleepMillis(30L);
            GameEngine.playMusic(musicTrack(), -1);
         }
      }
      // Score awards are checked after every gain. awardIfEarned grants one tier per call, so a
      // score passing two tiers at once gets the second on a later gain.
      awardIfEarned(3, true, score>= awardThresholds[3], score>= awardThresholds[4], score>= awardThresholds[5]);
   }

   /**
    * Enters state 4. Each full row is listed in pendingRows and set to 1, which keeps only the
    * left wall bit; that value draws as empty and lets lockPiece find the rows. Every row
    * animation starts at cellSize + 2 * animOffset, the value update checks to see which rows have
    * not started.
    */
   private static void startClearing()
   {
      needsRebuild = true;
      state = 4;
      dirty = true;
      nextSpawnTime = Main.lastFrameTime  + 4L;
      tickCounter = 1;
      animOffset = cellSize / 5;
      pendingRowCount = 0;
      for (int row = 1; row < columnBits.length; row++)
         if (columnBits[row] == -1)
         {
            pendingRows[pendingRowCount++] = row;
            columnBits[row] = 1;
         }
      rowAnimOffsets = new int[pendingRowCount];
      for (int i = 0; i < rowAnimOffsets.length; i++)
         rowAnimOffsets[i] = cellSize + (animOffset << 1);
   }

   /**
    * Each clearing row's value first swells the block from cellSize to cellSize + animOffset and
    * then shrinks it, fading toward white as it shrinks. Example with cellSize 17 and animOffset
    * 3: value 23 gives 17 at full colour, 20 gives 20, and 10 gives a 10-pixel block inset 3 at
    * 58% colour.
    */
   private static void drawClearing()
   {
      for (int i = 0; i < pendingRowCount; i++)
      {
         int row = pendingRows[i];
         int rowOffset;
         int off = (rowOffset = rowAnimOffsets[i]) < cellSize + animOffset ? rowOffset : (cellSize + animOffset << 1) - rowOffset;
         int inset = cellSize - off >> 1;
         int rowY = screenHeight - boardY - row * cellSize;
         for (int col = columns; --col >= 0;)
         {
            int colorIdx = cellGrid[row-1][col];
            drawBlock(screen, boardX + col * cellSize + inset, rowY + inset, off, blendColor(cellColors[colorIdx], 16777215, off * 100 / cellSize));
         }
      }
   }

   /**
    * Removes every row that startClearing set to 1, shifting the rows above down, then scores,
    * checks the clear awards and spawns the next piece. Each removed row adds one bonus.
    */
   private static void lockPiece()
   {
      state = 2;
      int cleared = 0;
      int clearedMatch = 0;
      int clearedSame = 0;
      int emptyMask = ~((1 << columns) - 1 << 1);
      for (int row = 1; row < columnBits.length; row++)
         if (columnBits[row] == 1)
         {
            int r;
            int uniform = 1;
            // A row counts for award group 18 when all its cells came from the same piece type.
            for (int col = 1; col < cellGrid[row-1].length; col++)
            {
               if (cellGrid[row-1][col] != cellGrid[row-1][col - 1])
               {
                  uniform = 0;
                  break;
               }
            }

            // Moves cell types down one row. Rows above whose bits are empty are not copied, since
            // types in empty rows are never drawn.
            for (r = row - 1; r < cellGrid.length - 1; r++)
            {
               if (columnBits[r + 1] != emptyMask )
               {
                  System.arraycopy(cellGrid[r + 1], 0, cellGrid[r], 0, cellGrid[r].length);
               }
            }
            // Shifts all row masks above down by one and puts an empty row at the top; row-- then
            // rechecks the index that just received the row above.
            System.arraycopy(columnBits, row + 1, columnBits, row, columnBits.length - row - 1);
            columnBits[columnBits.length - 1] = emptyMask;

            row--;
            bonus++;
            cleared++;
            if (uniform == 1)
               clearedSame++;
         }
      // Group 12 needs both this clear and the previous clearing lock to reach the tier size;
      // group 15 uses the previous piece instead.
      awardIfEarned(12, true, cleared >= awardThresholds[12] && prevClears>= awardThresholds[12], cleared >= awardThresholds[13] && prevClears>= awardThresholds[13], cleared >= awardThresholds[14] && prevClears>= awardThresholds[14]);
      prevClears = cleared;
      awardIfEarned(15, true, cleared >= awardThresholds[15] && prevLines>= awardThresholds[15], cleared >= awardThresholds[16] && prevLines>= awardThresholds[16], cleared >= awardThresholds[17] && prevLines>= awardThresholds[17]);
      prevLines = cleared;
      // pendingRowCount comes from startClearing and must be 1..4 here, because it indexes
      // clearPoints.
      addScore(0, pendingRowCount);
      pendingRowCount = 0;
      awardIfEarned(18, true, clearedSame >= awardThresholds[18], clearedSame >= awardThresholds[19], clearedSame >= awardThresholds[20]);
      awardIfEarned(24, true, cleared >= awardThresholds[24], cleared >= awardThresholds[25], cleared >= awardThresholds[26]);
      // Sound 5 for one row, 6 for two, 7 for more.
      switch (cleared)
      {
         case 1: GameEngine.playSound( 5, 1); break;
         case 2: GameEngine.playSound( 6, 1); break;
         default: GameEngine.playSound( 7, 1); break;
      }
      spawnPiece();
      dirty = true;
   }

   /**
    * Returns -1 when the piece at pieceX, pieceY overlaps no set bit. Otherwise it returns a row
    * such that hit + 1 is the top row of the nearest free cell-aligned position. Example: with a
    * 320-pixel height, boardY 7 and cellSize 17, a top edge at boardY lies in row (313 - 7) / 17 =
    * 18. hitColumn gets the piece column of the first overlapping cell. Any index error is also
    * reported as -1.
    */
   private static int findDropRow()
   {
      try {
         // Java's % keeps the sign, so a top above boardY is snapped down toward boardY.
         int top = pieceY - (pieceY - boardY) % cellSize;
         int startCol ;
         // Bit column of the piece's leftmost column; the nearest wall bits are 0 and columns + 1.
         int col = startCol = ((pieceX - boardX) / cellSize) + 1;
         int row = ((screenHeight - boardY) - top) / cellSize;
         for (int i = 0; i < currentPiece.length; i++)
         {
            for (int j = 0; j < currentPiece[i].length ; j++)
            {
               // Piece row i sits i board rows lower, so row + i gives back the row of the piece
               // top.
               if (currentPiece[i][j] != 0 && (columnBits[row] >> col & 1) == 1)
               {
                  hitColumn = j;
                  return row + i;
               }
               col++;
            }
            col = startCol;
            row--;
         }

         // A piece between grid lines also spans the next row down, so that position is tested
         // too. A hit there returns one row lower, so the piece lands on the grid line at or above
         // its current top.
         if (top != pieceY)
         {
            int top2 = top + cellSize ;
            int startCol2 ;
            int col2 = startCol2 = ((pieceX - boardX) / cellSize) + 1;
            int row2 = ((screenHeight - boardY) - top2) / cellSize;
            for (int i = 0; i < currentPiece.length; i++)
            {
               for (int j = 0; j < currentPiece[i].length; j++)
               {
                  if (currentPiece[i][j] != 0 && (columnBits[row2] >> col2 & 1) == 1)
                  {
                     hitColumn = j;
                     return row2 + i;
                  }
                  col2++;
               }
               col2 = startCol2;
               row2--;
            }
         }
         return -1;
      }
      catch (Exception e1)
      {
         return -1;
      }
   }
   /**
    * Restarts the fixed-point fall from the current pieceY and the current time, so time spent
    * elsewhere is not applied as a fall.
    */
   private static void resetTimers()
   {
      lastTickMillis = System.currentTimeMillis();
      fixedPosition = pieceY << fixedShift;
   }

   /**
    * dir 0 and 1 try one cell left or right; dir 2 moves down by dropStep and lands the piece when
    * it overlaps. Returns the result of findDropRow, -1 when nothing was hit.
    */
   private static int movePiece(int dir)
   {
      int result = 0;
      int hit;
      if (dir == 2)
      {
         pieceY += dropStep;
         if ((hit = findDropRow()) != -1)
         {
            boolean wasHardDrop = state == 5;
            state = 2;
            // Puts the piece on the grid with its top on row hit + 1, counted up from the floor.
            pieceY = screenHeight - boardY - (hit + 1) * cellSize;
            showDropTrail = false;
            int snapY = pieceY - (pieceY - boardY) % cellSize;
            int startCol = ((pieceX - boardX) / cellSize) + 1;
            // row is the piece's top row. Cells above rows are not stored, and a top above the
            // board means the stack has overflowed.
            int row = Math.max((screenHeight - boardY - snapY) / cellSize, 1);
            boolean overflow = row > rows;
            int colIdx = startCol;
            for (int i = 0; i < currentPiece.length; i++)
            {
               for (int j = 0; j < currentPiece[i].length; j++)
               {
                  if (currentPiece[i][j] != 0 && row <= rows)
                  {
                     columnBits[row] |= 1 << colIdx;
                     try
                     {
                        cellGrid[row - 1][colIdx - 1] = currentPieceType;
                     }
                     catch (Exception e1) { }
                  }
                  colIdx++;
               }
               colIdx = startCol;
               row--;
            }
            if (!overflow)
            {
               pendingRowCount = 0;
               for (int i = 1; i < columnBits.length; i++)
               {
                  if (columnBits[i] == -1)
                  {
                     pendingRowCount = 1;
                     break;
                  }
               }
            }
            else
            {
               // Game over: the score goes to GameEngine.submitScore, and every row and column
               // gets a countdown for the flash animation.
               state = 3;
               awardPending = GameEngine.submitScore(score);
               flashCounter = 0;
               dirty = true;
               tickCounter = 1;
               nextSpawnTime = Main.lastFrameTime  + 4L;
               animOffset = cellSize / 5;
               flashTimers = new int[columnBits.length][columns];
               for (int i = 0; i < flashTimers.length; i++)
               {
                  for (int j = 0; j < columns; j++)
                  {
                     flashTimers[i][j] = cellSize + (animOffset << 1);
                  }
               }
            }
            touching = false;
            // After a hard drop, state 5 starts the clearing once its landing shake ends; without
            // full rows the next piece spawns at once.
            if (pendingRowCount != 0)
            {
               if (!wasHardDrop)
                  startClearing();
            }
            else
            {
               GameEngine.playSound( 8, 1);
               prevLines = 0;
               spawnPiece();
            }
         }
         dirty = true;
      }
      else
      {
         // A blocked sideways move is undone and kept in pendingMove for update to retry.
         int delta = (dir == 0 ? -1 : 1) * cellSize;
         pieceX += delta;
         if ((hit = findDropRow()) != -1)
         {
            pieceX -= delta;
            pendingMove = dir;
         }
         else
         {
            dirty = true;
            pendingMove = -1;
         }
      }
      return hit;
   }

   /**
    * Turns the piece a quarter turn clockwise, new[r][c] = old[h0 - c - 1][r], or flips types 1
    * and 2 back to their stored matrix. If the result overlaps, it is pushed sideways up to its
    * width; if it still overlaps, the old piece and position are restored.
    */
   private static void rotatePiece()
   {
      GameEngine.playSound( 3, 1);
      int[][] savedPiece = currentPiece;
      int w0 = currentPiece[0].length;
      int h0 = currentPiece.length;
      int savedX = pieceX;
      int savedYPos = pieceY;
      int pivotR = -1;
      int pivotC = -1;
      // Types 1 and 2 have two orientations: whenever the height differs from the stored matrix,
      // the stored one is restored.
      if ((currentPieceType == 1 || currentPieceType == 2) && currentPiece.length != pieceShapes[currentPieceType].length)
      {
         currentPiece = pieceShapes[currentPieceType];
      }
      else
      {
         // rotatedPieces counts pieces rotated at least once during the level, the square excepted.
         // pieceNotRotated limits this to once per piece, and spawnPiece sets it again.
         if (pieceNotRotated && currentPieceType != 0)
         {
            rotatedPieces++;
            pieceNotRotated = false;
         }
         currentPiece = new int[w0][h0];
         for (int r = 0; r < w0; r++)
         {
            for (int c = 0; c < h0; c++)
            {
               int v;
               if ((v = savedPiece[h0 - c - 1][r]) == 2)
               {
                  pivotR = c;
                  pivotC = r;
               }
               currentPiece[r][c] = v;
            }
         }
         // The shift keeps the pivot on the same screen cell. Example, type 3 {{0,1,0},{1,2,1}}:
         // the pivot moves from row 1, column 1 to row 1, column 0, so pieceX gains one cell and
         // pieceY none.
         if (pivotR != -1)
         {
            pieceX += (pivotC - pivotR) * cellSize;
            pieceY += (h0 - pivotR - 1 - pivotC) * cellSize;
         }
      }
      int hit;
      if ((hit = findDropRow()) != -1)
      {
         // An overlap in the piece's first column pushes right; an overlap in any other column
         // pushes left.
         int dir = 1 - hitColumn > 0 ? 1 : -1;
         int left = currentPiece[0].length;
         for (; hit != -1 && left != 0; hit = findDropRow(), left--)
            pieceX += cellSize * dir;
         if (hit != -1)
         {
            currentPiece = savedPiece;
            pieceX = savedX;
            pieceY = savedYPos;
         }
      }
      // update takes pieceY from fixedPosition, which follows the pivot's shift.
      fixedPosition += pieceY - savedYPos << fixedShift;
      dirty = true;
   }

   /**
    * Adds a quarter cell (cellSize << 14 with 16 fraction bits) to the fall and drops any pending
    * sideways retry.
    */
   private static void boostFall()
   {
      fixedPosition += cellSize << 14;
      pendingMove = -1;
   }

   /**
    * min is not used; callers pass 0, and the result is Math.abs(nextInt) modulo max + 1.
    */
   private static int randomInt(int min, int max)
   {
      return 0 + Math.abs(random.nextInt()) % (max + 1);
   }

   /**
    * True when store "_cat" exists and has at least one record; any exception, including a missing
    * store, gives false.
    */
   public static final boolean hasSave()
   {
      boolean found = false;
      try
      {
         RecordStore store;
         found = (store = RecordStore.openRecordStore("_cat", false)) != null && store.getNumRecords() > 0;
         store.closeRecordStore();
      }
      catch (Exception e1) { }
      return found;
   }

   /**
    * Reads record 1 in the order saveGame writes. Positions come back in whole cells. Both clocks
    * are moved forward by the time between the save and now, so the level timer and play clock
    * skip the time away. An exception ends reading without a report.
    */
   private static void loadGame()
   {
      try
      {
         RecordStore store;
         if ((store = RecordStore.openRecordStore("_cat", false)).getNumRecords() > 0)
         {
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            pieceX = boardX + stream.readShort() * cellSize;
            fixedPosition = (pieceY = boardY + stream.readShort() * cellSize) << fixedShift;
            level = stream.readShort();
            score = stream.readInt();
            bonus = stream.readShort();
            scoreStep = stream.readInt();
            nextLevelScore = stream.readInt();
            baseFallDelay = stream.readLong();
            currentPieceType = stream.readByte();
            nextPieceType = stream.readByte();
            for (int i = 0; i < columnBits.length; i++)
               columnBits[i] = stream.readInt();
            for (int r = 0; r < rows; r++)
               for (int c = 0; c < columns; c++)
                  cellGrid[r][c] = stream.readByte();
            startTime = stream.readLong();
            playStartTime = stream.readLong();
            long savedAt = stream.readLong();
            startTime += Main.lastFrameTime  - savedAt;
            playStartTime += Main.lastFrameTime  - savedAt;
            rotatedPieces = stream.readInt();
            pieceNotRotated = stream.readBoolean();
            prevClears = stream.readInt();
            prevLines = stream.readInt();
            stream.close();
            store.closeRecordStore();
            System.gc();
         }
      }
      catch (Exception e1) { }
   }

   /**
    * The record holds, in order, position in whole cells and level as shorts (low 16 bits only),
    * score as an int, bonus as a short, then ints, longs, piece bytes, all columnBits, all cells,
    * times and award counters. loadGame must read the same order and widths.
    */
   private static void saveGame()
   {
      try
      {
         RecordStore store = RecordStore.openRecordStore("_cat", true);
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out;
         (out = new DataOutputStream(bytes)).writeShort((pieceX - boardX) / cellSize);
         out.writeShort((pieceY - boardY) / cellSize);
         out.writeShort(level);
         out.writeInt(score);
         out.writeShort(bonus);
         out.writeInt(scoreStep);
         out.writeInt(nextLevelScore);
         out.writeLong(baseFallDelay);
         out.writeByte(currentPieceType);
         out.writeByte(nextPieceType);
         for (int i = 0; i < columnBits.length; i++)
            out.writeInt(columnBits[i]);
         for (int r = 0; r < rows; r++)
            for (int c = 0; c < columns; c++)
               out.writeByte(cellGrid[r][c]);
         out.writeLong(startTime);
         out.writeLong(playStartTime);
         // The moment the stored times refer to: the pause time after a mid-game exit, otherwise
         // now. loadGame subtracts it.
         out.writeLong(saved ? pauseStart : Main.lastFrameTime );
         out.writeInt(rotatedPieces);
         out.writeBoolean(pieceNotRotated);
         out.writeInt(prevClears);
         out.writeInt(prevLines);
         byte[] data = bytes.toByteArray();
         // Record 1 is overwritten when present; otherwise the first record is added.
         if (store.getNumRecords() != 0)
            store.setRecord(1, data, 0, data.length);
         else
            store.addRecord(data, 0, data.length);
         store.closeRecordStore();
         out.close();
      }
      catch (Exception e1) { }
   }

   /**
    * Writes the award flags, progress and games started; readState reads them back in the same
    * order.
    */
   public static void writeState(DataOutputStream out) throws IOException
   {
      out.write(awardFlags);
      out.writeInt(progress);
      out.writeLong(gamesStarted);
   }

   public static void readState(DataInputStream in) throws IOException
   {
      // Fills the existing awardFlags array, so its length must already be set.
      Utils.readFully(in, awardFlags, awardFlags.length);
      progress = in.readInt();
      gamesStarted = in.readLong();
   }

   /**
    * Builds, for each colour, a prerendered block of cellSize + 1 pixels so the outline fits, and
    * a trail image two cells tall. It must run again whenever cellSize changes.
    */
   private static void buildCellImages()
   {
      cellImages = new Image[cellColors.length];
      cellHighlights = new Image[cellColors.length];
      for (int i = 0; i < cellColors.length; i++)
      {
         cellImages[i] = Image.createImage(cellSize + 1, cellSize + 1);
         drawBlock(cellImages[i].getGraphics(), 0, 0, cellSize, i);
         int baseColor = cellColors[i];
         int w = cellSize + 1;
         int h = w << 1;
         int[] pixels = new int[w * h];
         for (int row = 0; row < h; row++)
         {
            // Alpha is 128 - (w - row) * 128 / w: with w 18 it is 0 at row 0, 128 at row 18 and
            // 248 at row 35.
            int argb = (128 - (w - row << 7) / w) << 24 | baseColor;
            for (int col = 0; col < w; col++)
               pixels[w * row + col] = argb;
         }
         cellHighlights[i] = GameCanvas.createImage(pixels, w, h);
      }
   }

   /**
    * Sizes the side column and the board to the screen. The column fits the widest digit written
    * as "dd:dd" or the level icon, plus 4. Cells take the largest size that fits 10 columns in the
    * remaining width and 18 rows in the height less 8. Example: 240 x 320 with a 40-pixel column
    * gives availW 187, availH 312, cellSize min(18, 17) = 17, boardX 8 and boardY 7.
    */
   private static void layoutBoard()
   {
      int longest = 0;
      String longestText = null;
      for (int n = 0; n < 10; n++)
      {
         String text = n + "";
         int width = textPainter.measureText(text);
         if (longest < width)
         {
            longest = width;
            longestText = text;
         }
      }
      labelWidth = Math.max(textPainter.measureText(longestText+longestText+":"+longestText+ longestText), infoIcons[0].getWidth()) + 4;
      int availW = GameCanvas.screenWidth - 8 - labelWidth - 5;
      int availH = screenHeight - 8;
      cellSize = Math.min(availW / columns, availH / rows);
      boardWidth = columns * cellSize;
      boardY = (availH - rows * cellSize >> 1) + 4;
      boardX = Math.max(boardX = availW - boardWidth >> 1, 4);
      // Margins are equal, so boardY + boardHeight = screenHeight - boardY, the y from which rows
      // are counted up.
      boardHeight = screenHeight - (boardY << 1);
      bgTile = screenHeight;
      buildCellImages();
      dropStep = 0;
      // The scroll, gesture and animation sizes below all follow cellSize.
      scrollStep = cellSize << 1;
      scrollDistance = scrollStep << 3;
      scrollInterval = 5;
      System.gc();
      if (boardBuffer == null)
      {
         // The buffer is scrollStep taller than the board. Drawing it up to that many pixels
         // higher during the scroll therefore leaves no gap.
         boardBuffer = Image.createImage(boardWidth + 1, boardHeight + scrollStep);
         drawBackground();
      }
      System.gc();
      dragThreshold = GameEngine.sizeClass == 3 ? cellSize >> 1 : cellSize;
      hoverMargin = cellSize << 1;
      sweepStep = cellSize;
      dropStepsPerUpdate = 2;
      dragTolerance = dragThreshold;
      animSpeed = Math.max(1, cellSize >> 3);
      yOffset = 0;
      scrollOffset = 0;
   }

   /**
    * Returns to falling play. The time since pauseStart is added to both clocks so the pause is
    * not counted, and fall timing restarts; restart also restarts the level's music.
    */
   public static void resume(boolean restart)
   {
      state = 2;
      if (restart)
         GameEngine.playMusic(musicTrack(), -1);
      redrawAll = true;
      dirty = true;
      startTime += Main.lastFrameTime - pauseStart;
      playStartTime += Main.lastFrameTime - pauseStart;
      resetTimers();
   }

   public static boolean isFontReady()
   {
      if (blackFont != null)
         return true;
      return false;
   }

   /**
    * Fills the buffer with colour bands bgTile tall, each a gradient from one backgroundColors
    * entry to the next and positioned by bgOffset. It then draws the cell grid in a darkened mix
    * of the colour picked first and the last band's end colour.
    */
   private static void drawBackground()
   {
      // bgOffset / bgTile picks the palette start, and the remainder is the band offset.
      int stripe = bgOffset / bgTile;
      int phase = bgOffset - stripe * bgTile;
      int idx = stripe % backgroundColors.length;
      int prevIdx = backgroundColors.length - 1 - idx;
      int nextIdx = 0;
      Graphics g = boardBuffer.getGraphics();
      int width = boardBuffer.getWidth();
      int height = boardBuffer.getHeight();
      g.setClip(0, 0, width, height);
      int topColor = backgroundColors[prevIdx];
      // Steps back by whole bands so the bands drawn next cover the top edge of the buffer.
      while (phase + bgTile > 0)
      {
         phase -= bgTile;
         prevIdx--;
         prevIdx = prevIdx < 0 ? backgroundColors.length - 1 : prevIdx;
      }
      for (; phase < height; phase += bgTile)
      {
         nextIdx = (prevIdx + 1) % backgroundColors.length;
         if (phase + bgTile > 0)
            fillGradient(g, 0, phase, width, bgTile, backgroundColors[prevIdx], backgroundColors[nextIdx]);
         prevIdx = nextIdx;
      }
      g.setColor(blendColor(blendColor(topColor, backgroundColors[nextIdx], 50), 0, 80));
      // Lines sit at multiples of cellSize, between columns and down the full buffer height, which
      // exceeds the board by scrollStep.
      int lineX = cellSize;
      int vcount = columns - 1;
      while (--vcount >= 0)
      {
         g.drawLine(lineX, 0, lineX, height);
         lineX += cellSize;
      }
      int lineY = cellSize;
      int hcount = height / cellSize;
      while (--hcount >= 0)
      {
         g.drawLine(0, lineY, width, lineY);
         lineY += cellSize;
      }
   }

   /**
    * A press inside an open dialog acts as key 9 and closes it; during falling play and at game
    * over, a press starts tracking a gesture.
    */
   public static void onPointerPressed(int x,int y)
   {
      if (dialogOpen)
      {
         if (x >= dialogX && x <= dialogX + dialogWidth && y >= dialogY - (dialogHeight >> 1) && y <= dialogY + (dialogHeight >> 1))
         {
            GameCanvas.mappedKey = 9;
            touching = false;
            gestureState = -1;
         }
         return;
      }
      if (state == 2 || state == 3)
      {
         touchStartX = x;
         touchStartY = y;
         touchLastY = y;
         touchLastTime = touchStartTime = Main.lastFrameTime ;
         gestureState = -1;
         touching = true;
      }
   }

   /**
    * Sideways drags move the piece one cell per dragThreshold pixels, in state 2 only. A downward
    * swipe, checked at most every 100 ms, is a hard drop when faster than 5 ms per pixel and a
    * quarter-cell boost otherwise. Example: 60 pixels in 200 ms is 3 ms per pixel and drops; 60 in
    * 600 ms boosts.
    */
   public static void onPointerDragged(int x, int y)
   {
      if (dialogOpen)
         return;
      if (touching)
      {
         if (gestureState != 2)
         {
            if (Math.abs(x - touchStartX) > dragThreshold)
            {
               // Only a falling piece moves; after game over or while rows clear it has landed.
               if (state == 2)
                  movePiece(x > touchStartX ? 1 : 0);
               touchStartX = x;
               gestureState = 1;
               touchStartTime = touchLastTime = Main.lastFrameTime ;
               touchStartY = y;
            }
         }
         if (gestureState != 1 && Main.lastFrameTime  - touchLastTime > 100L)
         {
            if (y - touchLastY > dragTolerance)
            {
               long speed = 0L;
               try
               {
                  // An arithmetic exception here leaves speed at 0, which counts as fast.
                  speed = (Main.lastFrameTime  - touchStartTime) / (y - touchStartY);
               }
               catch (Exception e1) { }
               if (speed < 5L)
               {
                  if (state == 2)
                     state = 5;
                  touching = false;
               }
               else
                  boostFall();
               touchLastY = y;
               touchLastTime = Main.lastFrameTime ;
               gestureState = 2;
            }
         }
      }
   }

   /**
    * Handles a tap without a gesture. Right of the board it maps to key 11 when it hits the pause
    * button at the bottom right, and otherwise does nothing there. On the board it rotates the
    * piece, or at game over acts as key 9.
    */
   public static void onPointerReleased(int x, int y)
   {
      if (dialogOpen)
         return;
      if (gestureState == -1)
      {
         if (x > boardX + boardWidth)
         {
            int btnW = infoIcons[4].getWidth();
            int btnH = infoIcons[4].getHeight();
            if (x >= GameCanvas.screenWidth - boardX - btnW && y >= screenHeight - 4 - btnH)
               GameCanvas.mappedKey = 11;
            return;
         }
         if (touching)
         {
            if (state == 3)
            {
               GameCanvas.mappedKey = 9;
               return;
            }
            rotatePiece();
         }
      }
   }

   /**
    * Advances the sweep one step per update. Once the line has passed the board's far corner plus
    * hoverMargin, the sweep hides and waits hintDelay ms; a hidden sweep shows again when that
    * time has come.
    */
   private static void updateHint()
   {
      if (hintVisible)
      {
         sweepOffset += sweepStep;
         if (hintDistance(boardWidth + hoverMargin, boardHeight + hoverMargin) > 0)
         {
            nextHintTime = Main.lastFrameTime  + hintDelay;
            hintVisible = false;
            sweepOffset = 0;
            return;
         }
      }
      else if (Main.lastFrameTime  > nextHintTime)
         hintVisible = true;
   }

   /**
    * Starts a sweep from offset 0 right away.
    */
   private static void resetHint()
   {
      sweepOffset = 0;
      nextHintTime = Main.lastFrameTime  - 1L;
      hintVisible = true;
   }

   // Distance of (x, y) past the diagonal sweep line; 92681 / 2^17 is about 1/sqrt(2).
   private static int hintDistance(int x, int y)
   {
      // Example: x 100, y 50 and sweepOffset 150 give 150 - 70 - 50 = 30.
      return -(x*92681>>17) + sweepOffset - y;
   }

   /**
    * Draws the game-over animation. Every locked cell whose countdown is above 2 gets the
    * swell-then-shrink size and white fade used by drawClearing. Rows stop at rows, so cellGrid
    * stays in range.
    */
   private static void drawFlashes()
   {
      int limit = Math.min(flashTimers.length, rows + 1);
      for (int row = 1; row < limit; row++)
      {
         int rowY = screenHeight - boardY - row * cellSize;
         int mask = columnBits[row];
         int col = columns + 1;
         while (--col >= 1)
         {
            int timer;
            if ((timer = flashTimers[row][col-1]) > 2 && (mask >> col & 1) == 1)
            {
               int off = timer < cellSize + animOffset ? timer : (cellSize + animOffset << 1) - timer;
               int inset = cellSize - off >> 1;
               int colorIdx = cellGrid[row - 1][col-1];
               drawBlock(screen, boardX + (col-1) * cellSize + inset, rowY + inset, off, blendColor(cellColors[colorIdx], 16777215, off * 100/ cellSize));
            }
         }
      }
   }

   /**
    * Grants at most one tier of group index per call: the first unearned tier whose condition
    * holds, where tier 1 accepts any of the three conditions and tier 2 either of the two higher.
    * Example: with no tier earned and only t3 true, tier 1 is granted now and tier 2 on the next
    * qualifying call. Returns the message, with any all-awards message appended, or null.
    */
   public static String awardIfEarned(int index, boolean show, boolean t1, boolean t2, boolean t3)
   {
      int granted = 0 ;
      String message = null;
      int offset = 0;
      if (awardFlags[index] == 0 && (t1 || t2 || t3))
      {
         awardFlags[index] = 1;
         offset = 0;
         granted = 1;
      }
      else if (awardFlags[index + 1] == 0 && (t2 || t3))
      {
         awardFlags[index + 1] = 1;
         offset = 1;
         granted = 1;
      }
      else if (awardFlags[index + 2] == 0 && t3)
      {
         awardFlags[index + 2] = 1;
         offset = 2;
         granted = 1;
      }
      if (granted == 1)
      {
         message = GameEngine.replace(GameEngine.getText("award_got"), "%s0", GameEngine.getText("award_"+ (index + offset)));
         if (show)
         {
            // pause(false) stops play without leaving the game; update calls resume once the last
            // dialog closes.
            pause( false );
            showDialog(message, index + offset);
         }
         String allMsg;
         if ((allMsg = awardAllIfComplete(show)) != null)
            message+="\n"+ allMsg;
      }
      return message;
   }

   /**
    * Grants award 33 once, when flags 0 to 32 are all set.
    */
   private static String awardAllIfComplete(boolean show)
   {
      int allDone = 1;
      String message = null;
      for (int i = 0; i < 33; i++)
         if (awardFlags[i] == 0 )
         {
            allDone = 0;
            break;
         }
      if (awardFlags[33] == 0 && allDone == 1)
      {
         awardFlags[33] = 1;
         message = GameEngine.replace(GameEngine.getText("award_got"), "%s0", GameEngine.getText("award_33"));
         if (show)
            showDialog(message, 33);
      }
      return message;
   }

   /**
    * Sets every flag that is set in incoming; null or an equal array changes nothing. incoming
    * must be at least as long as awardFlags.
    */
   public static void mergeAwards(byte[] incoming)
   {
      if (incoming == null)
         return;
      if (Utils.arraysEqual(awardFlags, incoming))
         return;
      for (int i = 0; i < awardFlags.length; i++)
         awardFlags[i] |= incoming[i];
   }

   /**
    * Track 0 before level 4, track 1 for levels 4 to 6 and track 2 from level 7, falling back to 0
    * when GameEngine.music lacks the chosen track.
    */
   private static int musicTrack()
   {
      int track;
      if (level < 4)
         track = 0;
      else if (level < 7)
         track = 1;
      else
         track = 2;
      if (!GameEngine.music.hasTrack(track))
         track = 0;
      return track;
   }

}
