/*
 * Reconciles the Eclipse workspace with the directories under its root folder that contain a
 * .project file: such directories not yet registered are imported, and registered projects located
 * inside the root whose folder no longer matches one of those directories are removed, with their
 * content kept on disk. start() parses arguments, computes both lists into fields and returns at
 * once when nothing changed and closing is allowed. Otherwise it launches the IDE workbench and
 * registers itself as test harness, so the workbench calls runTests() once it is up. runTests()
 * then applies the lists in a job, records any failure in fException for start() to turn into exit
 * code -1, and closes the workbench unless -noclose was given.
 */
package com.elnerix.wsupdater;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.internal.runtime.InternalPlatform;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.team.internal.ccvs.ui.CVSUIPlugin;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.testing.ITestHarness;
import org.eclipse.ui.wizards.datatransfer.FileSystemStructureProvider;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;

public class WorkspaceUpdater implements IApplication, ITestHarness {
	
	protected static final String VERSION_DATA = "org.eclipse.core.runtime=1";
	
	/**
	 * Path given after -logfile; when it stays null, log() writes to standard output.
	 */
	private String fLogFile;
	/**
	 * Log stream opened in start(); shared by start() and the job thread, hence the synchronized
	 * log() and closeLog().
	 */
	private PrintStream fLog;
	/**
	 * Project directories found on disk but not registered; filled by start() and read by
	 * runTests(), so start() must run first.
	 */
	private List<File> fProjectsToAdd;
	private List<IProject> fProjectsToRemove;
	/**
	 * Set by the job when applying changes fails; start() checks it after the workbench returns.
	 */
	private Exception fException;
	private boolean fCloseIDE = true;

	/**
	 * Example: "-logfile out.txt -noclose" sets fLogFile to out.txt and fCloseIDE to false; a
	 * trailing "-logfile" with no value is ignored.
	 */
	private void parseArgs() {
		String[] args = Platform.getApplicationArgs();
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-logfile")) {
				if (i < args.length - 1)
					fLogFile = args[++i];
			} else if (args[i].equals("-noclose")) {
				fCloseIDE = false;
			}
		}
	}
	
	private synchronized void log(String msg) {
		// Without -logfile, or when the log file is not open, messages go to standard output.
		if (fLog != null)
			fLog.println(msg);
		else
			System.out.println(msg);
	}
	
	/**
	 * Calling it twice is harmless, since the second call sees fLog null; runTests() and start()
	 * both call it.
	 */
	private synchronized void closeLog() {
		if (fLogFile != null && fLog != null) {
			fLog.close();
			fLog = null;
		}
	}
	
	/**
	 * Only direct children of the workspace folder are checked, not nested folders.
	 */
	private static File[] getEclipseProjectsInWorkspaceDirectory(String workspacePath) {
		File dir  = new File(workspacePath);
		File[] dirs = dir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				File projectFile = new File(dir.getAbsolutePath() + "/" + name + "/.project");
				if (projectFile.exists() && projectFile.isFile())
					return true;
				return false;
			}
		});
		// listFiles returns null when the path is not a readable directory; an empty array keeps
		// callers' loops simple.
		if (dirs == null)
			dirs = new File[0];
		return dirs;
	}
	
	public Object start(IApplicationContext context) throws Exception {
		try {
			parseArgs();
			// Opened before the first log() call so every message lands in the file; an existing
			// file is overwritten.
			if (fLogFile!= null) 
				fLog = new PrintStream(new FileOutputStream(fLogFile));
			IWorkspace workspace = ResourcesPlugin.getWorkspace();
			String workspacePath = workspace.getRoot().getLocation().toOSString();
			File[] eclipseProjectsInWorkspaceDirectory = getEclipseProjectsInWorkspaceDirectory(workspacePath);
			log(Messages.WorkspaceUpdater_5 + eclipseProjectsInWorkspaceDirectory.length + Messages.WorkspaceUpdater_6 + workspacePath);
			IProject[] projects = workspace.getRoot().getProjects();
			log(Messages.WorkspaceUpdater_7 + projects.length + Messages.WorkspaceUpdater_8);
			
			fProjectsToAdd = new LinkedList<File>();
			// A directory counts as new when no registered project's location resolves to the same
			// canonical path.
			for (File dir : eclipseProjectsInWorkspaceDirectory) {
				boolean found = false;
				for (IProject project : projects) {
					if (isSameFile(project.getLocation().makeAbsolute().toOSString(),dir.getAbsolutePath())) {
						found = true;
						break;
					}
				}
				if (!found) {
					fProjectsToAdd.add(dir);
				}
			}
				
			log(Messages.WorkspaceUpdater_9 + fProjectsToAdd.size() + Messages.WorkspaceUpdater_10);
			
			log(Messages.WorkspaceUpdater_11);
			
			fProjectsToRemove = new LinkedList<IProject>();
			for (IProject project : projects) {
				// Projects outside the workspace folder are never candidates for removal, since
				// their directories would not appear in the scan.
				if (isProjectOutsideWorkspace(workspacePath, project)) {
					log(Messages.WorkspaceUpdater_12 + project.getName() + Messages.WorkspaceUpdater_13);	
					continue;
				}
				
				log(Messages.WorkspaceUpdater_14 + project.getName() + Messages.WorkspaceUpdater_15);
				
				boolean found = false;
				for (File dir : eclipseProjectsInWorkspaceDirectory) {
					if (isSameFile(project.getLocation().toOSString(), dir.getAbsolutePath())) {
						found = true;
						log(Messages.WorkspaceUpdater_16 + dir.getAbsolutePath());
						break;
					}
				}

				if (!found) {
					log(Messages.WorkspaceUpdater_17);
					fProjectsToRemove.add(project);
				}
				
			}
			
			log(Messages.WorkspaceUpdater_18 + fProjectsToRemove.size() + Messages.WorkspaceUpdater_19);

			boolean hasChanges = fProjectsToAdd.size() > 0 || fProjectsToRemove.size() > 0;
			
			// With -noclose the workbench is launched even with no changes, so the IDE stays open
			// for use.
			if (fCloseIDE && hasChanges == false) {
				log(Messages.WorkspaceUpdater_20);
				closeLog();
				return EXIT_OK;
			}
			
			// Start the regular IDE workbench; it calls runTests() once it is up
			IExtension app = Platform.getExtensionRegistry().getExtension("org.eclipse.core.runtime", "applications", "org.eclipse.ui.ide.workbench");
			// Resolves the standard IDE application's class from its "run" element so it can be
			// started inside this application.
			IConfigurationElement element = app.getConfigurationElements()[0];
			IConfigurationElement[] params = element.getChildren("run");
			Object appObject = params[0].createExecutableExtension("class");
			
			// Without changes no harness is set, so runTests() never runs and the workbench simply
			// stays up.
			if (hasChanges)
				PlatformUI.getTestableObject().setTestHarness(this);

			// Blocks until the workbench exits, which happens after runTests() calls
			// testingFinished() or the user closes it.
			Object result = ((IApplication)appObject).start(context);
			closeLog();
			if (fException != null)
				return new Integer(-1);
			else
				return result;
		} catch (Exception e) {
			log(Messages.WorkspaceUpdater_22 + e.getMessage());
			e.printStackTrace();
			closeLog();
			return new Integer(-1);
		}
		
	}
	
	/**
	 * Compares canonical paths segment-wise, so symbolic links and relative parts do not make a
	 * project look outside; an I/O failure counts as outside, which keeps the project from being
	 * removed.
	 */
	private boolean isProjectOutsideWorkspace(String workspacePath, IProject project) {
		try {
			String wsCanonicalPath = new File(workspacePath).getCanonicalPath();
			String projectLocation = project.getLocation().toFile().getCanonicalPath();
			if (!new Path(wsCanonicalPath).isPrefixOf(new Path(projectLocation))) {
				return true;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return true;
		}
		
		
		return false;
	}

	/**
	 * Falls back to plain File equality when resolving canonical paths fails.
	 */
	protected boolean isSameFile(String path1, String path2) {
		File file1 = new File(path1);
		File file2 = new File(path2);
		try {
			return file1.getCanonicalPath().equals(file2.getCanonicalPath());
		} catch (IOException e) {
		}
		return file1.equals(file2);
	}

	public void stop() {
		
	}

	public void runTests() {
		Job job = new Job(Messages.WorkspaceUpdater_28) {
			protected IStatus run(IProgressMonitor monitor) {
				// One unit per add and per removal plus one for the save; for 2 imports and 1
				// removal the total is 4.
				monitor.beginTask(Messages.WorkspaceUpdater_29, fProjectsToAdd.size() + fProjectsToRemove.size() + 1);
				CVSUIPlugin.getPlugin();
				
				Bundle[] bundles = InternalPlatform.getDefault().getBundleContext().getBundles();
				// Starts the first bundle whose symbolic name contains the JDT UI name, so it is
				// active before projects are created; a start failure is printed and ignored.
				for (Bundle b : bundles) {
					if (b.getSymbolicName().contains("org.eclipse.jdt.ui")) {
						try {
							b.start();
						} catch (BundleException e) {
							e.printStackTrace();
						}
						break;
					}
				}
				
				try {
					IWorkspace workspace = ResourcesPlugin.getWorkspace();
					IWorkspaceDescription description = workspace.getDescription();
					boolean isAutoBuilding = description.isAutoBuilding();
					// Auto-building is turned off so each import does not trigger a build; if
					// turning it off fails, the finally block still tries to switch it back on.
					if (isAutoBuilding) {
						description.setAutoBuilding(false);
						try {
							workspace.setDescription(description);
						} catch (CoreException e) {
							log(Messages.WorkspaceUpdater_31);
						}
					}
					try {
						for (File fileToAdd : fProjectsToAdd) {
							// Cancelling stops further adds or removals, but the workspace is
							// still saved below.
							if (monitor.isCanceled())
								break;
							monitor.subTask(Messages.WorkspaceUpdater_32 + fileToAdd);
							importProject(new File(fileToAdd + "/.project"));
							monitor.worked(1);
						}
						
						for (IProject projectToRemove : fProjectsToRemove) {
							if (monitor.isCanceled())
								break;
							monitor.subTask(Messages.WorkspaceUpdater_34 + projectToRemove);
							removeProject(projectToRemove);
							monitor.worked(1);
						}
					} finally {
						if (isAutoBuilding) {
							description.setAutoBuilding(true);
							workspace.setDescription(description);
						}
					}
					log(Messages.WorkspaceUpdater_35);
					monitor.subTask(Messages.WorkspaceUpdater_36);
					// Full save so the new project set persists after the workbench closes.
					workspace.save(true, null);
					monitor.worked(1);
					log(Messages.WorkspaceUpdater_37);
				} catch (Exception e) {
					// Recorded here because the job returns OK regardless; start() reads it to
					// return -1.
					fException = e;
					log(Messages.WorkspaceUpdater_38 + e.getMessage());
					e.printStackTrace();
				} finally {
					monitor.done();
					if (fCloseIDE)
						PlatformUI.getTestableObject().testingFinished();
				}
				return Status.OK_STATUS;
			}
		};
		job.setUser(true);
		job.schedule();
		try {
			// Blocks the harness caller until the job finishes, then closes the log.
			job.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			closeLog();
		}
	}

	/**
	 * Unregisters the project only; its files stay on disk. Failure is logged and reported as
	 * false.
	 */
	private boolean removeProject(IProject projectToRemove) {
		log(Messages.WorkspaceUpdater_23 + projectToRemove.getLocation().toString() + "...");
		try {
			projectToRemove.delete(IProject.NEVER_DELETE_PROJECT_CONTENT, null);
		} catch (CoreException e) {
			log(Messages.WorkspaceUpdater_25 + projectToRemove.getLocation().toString());
			e.printStackTrace();
			return false;
		}
		return true;
	}

	private void importProject(File file) throws CoreException {
		log(Messages.WorkspaceUpdater_26 + file.getParentFile().getAbsolutePath() + "...");
		ProjectRecord projectRecord = new ProjectRecord(file);
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		String projectName = projectRecord.getProjectName();
		IProject project = workspace.getRoot().getProject(projectName);
		IProjectDescription description = workspace.newProjectDescription(projectName);
		IPath projectLocation = new Path(file.getAbsolutePath());
		if (Platform.getLocation().isPrefixOf(projectLocation))
			description.setLocation(null);
		else
			description.setLocation(projectLocation);
		// Creates, opens and then refreshes to infinite depth so the project's existing files show
		// up as resources.
		project.create(projectRecord.description, new NullProgressMonitor());
		project.open(IResource.NONE, new NullProgressMonitor());
		project.refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());
	}
	
	public class ProjectRecord {
		File projectSystemFile;

		Object projectArchiveFile;

		String projectName;

		Object parent;

		int level;
		
		IProjectDescription description;

		/**
		 * Used for .project files on disk; the other constructor takes an archive entry read
		 * through FileSystemStructureProvider.
		 */
		ProjectRecord(File file) {
			this.projectSystemFile = file;
			setProjectName();
		}

		ProjectRecord(Object file, Object parent, int level) {
			this.projectArchiveFile = file;
			this.parent = parent;
			this.level = level;
			setProjectName();
		}

		/**
		 * Archive entries take the name from their description; otherwise a .project directly
		 * under the workspace folder is named after its directory, and any other location uses the
		 * name stored in the file. Errors are swallowed, leaving projectName null.
		 */
		private void setProjectName() {
			try {
				 if (projectArchiveFile != null) {
					FileSystemStructureProvider provider = FileSystemStructureProvider.INSTANCE;
					InputStream inputStream = provider.getContents(projectArchiveFile);
					if (inputStream != null) {
						description = ResourcesPlugin.getWorkspace().loadProjectDescription(inputStream);
						inputStream.close();
						projectName = description.getName();
					}
				}
				 if (projectName == null) {
					IPath path = new Path(projectSystemFile.getPath());
					if (isDefaultLocation(path)) {
						// For /ws/foo/.project the segments are ws, foo, .project; segmentCount()
						// - 2 is 1, giving "foo".
						projectName = path.segment(path.segmentCount() - 2);
						description = ResourcesPlugin.getWorkspace().newProjectDescription(projectName);
					} else {
						description = ResourcesPlugin.getWorkspace().loadProjectDescription(path);
						projectName = description.getName();
					}
				}
			} catch (CoreException e) {

			} catch (IOException e) {

			}
		}

		/**
		 * True when the .project file's grandparent is the platform location, e.g.
		 * /ws/foo/.project with /ws as the workspace.
		 */
		private boolean isDefaultLocation(IPath path) {
			if (path.segmentCount() < 2)
				return false;
			return path.removeLastSegments(2).toFile().equals(
					Platform.getLocation().toFile());
		}

		public String getProjectName() {
			return projectName;
		}
	}

}
