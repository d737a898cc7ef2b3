/*
 * Holds the mutable outcome of one installation task: state, description, progress from 0 to 100,
 * target directory and warnings. Progress changes only through the ProgressListener built in the
 * constructor, whose writer copies each persisted value into the volatile progress field. Warnings
 * are guarded by a private lock and handed out as copies. Most setters return this so that calls
 * can be chained; setDescription does not.
 */
package com.company.product.installer.services.tasks.installation;

import com.company.product.installer.services.task.TaskStatus;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.progress.ProgressWriter;

import java.util.ArrayList;
import java.util.List;

public class InstallationTaskStatus implements TaskStatus {
	public enum WARNING {
		ADDON_NOT_INSTALLED
	
	}
		private STATE 		state;
		
		private String 		description;
		//0-100
		private volatile int progress;
		/**
		 * Transient, so Java serialization leaves out the listener and the lock.
		 */
		private transient ProgressListener progressListener;
		
		private String targetDir;	
		private List<WARNING> warnings;			
		/**
		 * Guards only the warnings list; the state, description and target dir are read and
		 * written without it.
		 */
		private final transient Object LOCK = new Object();
		
		public static InstallationTaskStatus create(STATE state, String description) {
			return new InstallationTaskStatus(state, description);
		}
		
		private InstallationTaskStatus(STATE state, String description) {
			this.state = state;
			this.description = description;
			this.warnings = new ArrayList<WARNING>(2);
			this.progress = 0;
			// The listener is given the range 0 to 100; every value it persists is written into
			// the progress field that getProgress returns.
			this.progressListener = ProgressListener.create(0, 100, new ProgressWriter() {

				@Override
				public void persist(int progress) {
					InstallationTaskStatus.this.progress = progress;
				}
				
			});
		}
		
		public void addWarning(WARNING warning) {
			synchronized (LOCK) {warnings.add(warning);}
		}
		
		public List<WARNING> getWarnings() {
			synchronized (LOCK) {
				// Returns a copy taken under the lock, so callers can iterate it while warnings
				// are still being added.
				return new ArrayList<InstallationTaskStatus.WARNING>(warnings);
			}
			
		}
		
		public String getTargetDir() {
			return targetDir;
		}

		public InstallationTaskStatus setTargetDir(String targetDir) {
			this.targetDir = targetDir;
			return this;
		}		
		
		public InstallationTaskStatus addProgress(int progress) {
			// Adds to the listener's current progress, for example current 40 plus 5 reports 45.
			progressListener.report(progressListener.getCurrentProgress() + progress);
			return this;
		}
		
		@Override
		public STATE getState() {
			return state;
		}
		
		public InstallationTaskStatus setState(STATE state) {
			this.state = state;
			return this;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}
		
		public ProgressListener getProgressListener() {
			return progressListener;
		}

		public int getProgress() {
			return progress;
		}

	}
