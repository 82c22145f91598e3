package unnamed;

import InnerActiveSDK.IASDK;

import java.io.InputStream;
import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements Runnable
{
	
	// Main app
	static Main instance;
	public static GameCanvas canvas;
	
	// Set once the app may run the game loop
	public static boolean started = false;
	
	// Game loop thread
	private static Thread gameThread;
	
	// Time the last frame finished, used for frame pacing
	public static long lastFrameTime = 0;
	
	// Constructor
	public Main()
	{
		// Initalize stuff we need for the game
		instance = this;
		canvas = new GameCanvas();
		gameThread = new Thread(this);
		new GameEngine();
		
		gameThread.start();
	}	
	
	/** 
	 * Start up the app.  On the first start a task is
	 * scheduled to run after 500 milliseconds.
	 */
	public void startApp()
	{
		// On the first call only the 500 ms task is scheduled; run() keeps yielding until started
		// becomes true.
		if(!started)
			new Timer().schedule(new ExitTimerTask(this), 500);
		else
			started = true;
	}	
	
	/** 
	 * Retrieves resources in the .jar
	 */
	public static final InputStream getResource(String res)
	{
		return instance.getClass().getResourceAsStream(res);
	}
	
	/**
	 * Pause the app.
	 */
	public void pauseApp()
	{
		GameEngine.pause();
	}
	
	/**
	 * Kill the app; release resources here.
	 */
	public void destroyApp(boolean died)
	{
		GameEngine.destroy();
	}	
	
	/** 
	 * Control the game with graphics and input, until game terminates
	 */
	public void run()
	{
	
		// Wait until the app has been started
		while(!started)
			Thread.yield();
			
		try
		{
		
			// Wait until the canvas has its graphics
			while(GameCanvas.graphics == null)
				canvas.refresh();

			// Init failures are only printed, so the frame loop still runs afterwards.
			try
			{
				GameEngine.init();
			}
			 catch(Exception e)
			{
				e.printStackTrace();
			}
			
			// Frame loop
			while (started)
			{
				GameEngine.tick();
				
				Thread.yield();
							
				canvas.refresh();	
				
				// Max 25 FPS
				long sleep;
				// Pads each frame to at least 40 ms, at most 25 per second. A frame that took 15
				// ms sleeps 25 ms; one taking 40 ms or more doesn't sleep.
				if ((sleep = 40 - (System.currentTimeMillis() - lastFrameTime)) > 0)
				{
					try
					{
						Thread.sleep(sleep);
					}
					catch (Exception e)
					{
					}
				}
				// Taken after the sleep, so the next frame's 40 ms budget includes its tick and
				// refresh time.
				lastFrameTime = System.currentTimeMillis();
			}
			 
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		// Exit call failures are ignored so the shutdown steps below still run.
		try 
		{
			IASDK.exitApp();	
		} 
		catch(Exception e) 
		{
		}
		
		destroyApp(true);
		
		Display.getDisplay(this).setCurrent(null);
			
		// Destroy ourselves
		gameThread = null;
		System.gc();
		// destroyApp is called directly above because notifyDestroyed does not make the system
		// call it.
		notifyDestroyed();
	}
	
	public static final void sleepMillis(long timeInMs) 
	{
		try 
		{
		        Thread.sleep(timeInMs);
		} 
		catch (InterruptedException e) 
		{
		}
	}
}
