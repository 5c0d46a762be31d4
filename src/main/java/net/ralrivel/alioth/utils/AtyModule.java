/*
 * Singleton holding one Timer and a list of pending tasks. onPause schedules a task for the
 * activity that fires after two seconds. onResume disarms and removes the newest task. A task that
 * fires while still armed removes itself from the list on the activity's UI thread.
 */
package net.ralrivel.alioth.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AtyModule {
	private static AtyModule atyModule;
	private Timer timer = null;
	private List<MyTimerTask> tasks = null;

	private AtyModule() {
		tasks = new ArrayList<MyTimerTask>();
		timer = new Timer();
	}

	public synchronized static AtyModule getinstance() {
		if (atyModule == null) {
			atyModule = new AtyModule();
		}
		return atyModule;
	}
	
	public void onPause(Activity activity) {
		MyTimerTask  task = new MyTimerTask(activity);
		tasks.add(task);
		timer.schedule(task, 2000);
		
	}

	public void onResume() {
		if (tasks.size() > 0) {
			// Only the most recently added task is affected; the timer still fires it later, but
			// canRun is false, so it does nothing.
			tasks.get(tasks.size()-1).setCanRun(false);
			tasks.remove(tasks.size()-1);
		}
		 
	}

	class MyTimerTask extends TimerTask {
		private Activity activity;
		private boolean canRun = true;
		
		public MyTimerTask(Activity activity) {
			this.activity = activity;
		}
		
		public void setCanRun(boolean canRun) {
			this.canRun = canRun;
		}
		
		@Override
		public void run() {
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// Runs on the UI thread; a task disarmed by onResume was already removed, so
					// it skips this.
					if (canRun) {
						tasks.remove(MyTimerTask.this);
					}
					
				}
			});
			
		}
		
	}

}
