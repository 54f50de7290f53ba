/*
 * Drives the updater end to end. makeWorkspace gives each test a fresh ws folder, start launches
 * Eclipse on it and sends merged stdout and stderr into a new temporary file held in out, and
 * output reads that file back. Because out is replaced on every start, output only ever shows the
 * latest run. Most tests run the application twice, so the second run reports what the first left
 * in the workspace.
 */
package com.elnerix.wsupdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each test starts the real Eclipse through the README's start command, host/eclipse, on a workspace
 * made in a temporary folder, and reads the log, the exit value and the next run's view of the
 * workspace.
 */
public class WorkspaceUpdaterTest {

	/**
	 * The rule makes a new root folder before each test and deletes it afterwards, so workspaces
	 * and logs never leak between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File ws;
	/**
	 * Reassigned by every start call; earlier run logs stay on disk but are no longer reachable
	 * through output.
	 */
	private File out;

	@Before
	public void makeWorkspace() throws IOException {
		ws = tmp.newFolder("ws");
	}

	/**
	 * The command is host/eclipse -data <ws> -application com.elnerix.wsupdater.application
	 * followed by args, with host/eclipse resolved against the test JVM's working directory.
	 */
	private Process start(String... args) throws IOException {
		out = tmp.newFile();
		List<String> cmd = new ArrayList<>(List.of("host/eclipse", "-data", ws.getPath(), "-application",
				"com.elnerix.wsupdater.application"));
		cmd.addAll(List.of(args));
		return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start();
	}

	/** Runs the application to its end; returns its exit value. */
	private int run(String... args) throws Exception {
		Process p = start(args);
		// The test fails if the process is still alive after 300 seconds, because calling
		// exitValue on a running process would throw instead.
		assertTrue("Eclipse did not end", p.waitFor(300, TimeUnit.SECONDS));
		return p.exitValue();
	}

	private String output() throws IOException {
		return Files.readString(out.toPath());
	}

	/**
	 * Writes a .project that holds only a name element; mkdirs also creates a missing parent.
	 */
	private File project(File parent, String name) throws IOException {
		File dir = new File(parent, name);
		dir.mkdirs();
		Files.writeString(new File(dir, ".project").toPath(),
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<projectDescription><name>" + name + "</name></projectDescription>\n");
		return dir;
	}

	@Test
	public void importsUnknownProjectFolders() throws Exception {
		project(ws, "a");
		project(ws, "b");
		// Neither c (no .project) nor d (.project is a directory) counts as a project, so only a
		// and b give "Found 2".
		new File(ws, "c").mkdir();
		new File(ws, "d/.project").mkdirs();
		assertEquals(0, run());
		String log = output();
		assertTrue(log, log.contains("Found 2 project folders in the workspace directory " + ws));
		assertTrue(log, log.contains("The workspace knows 0 projects"));
		assertTrue(log, log.contains("Projects to add: 2"));
		assertTrue(log, log.contains("Importing project " + ws + "/a..."));
		assertFalse(log, log.contains(ws + "/d"));
		assertTrue(log, log.contains("Workspace update finished"));
		File prefs = new File(ws, ".metadata/.plugins/org.eclipse.core.runtime/.settings/org.eclipse.core.resources.prefs");
		// Autobuild must not be left switched off once the run ends.
		assertFalse("autobuild not restored", Files.readString(prefs.toPath()).contains("autobuilding=false"));

		assertEquals(0, run());
		assertTrue(output(), output().contains("The workspace knows 2 projects"));
		assertTrue(output(), output().contains("Nothing to do"));
	}

	@Test
	public void removesProjectsWhoseFolderIsGone() throws Exception {
		project(ws, "a");
		File b = project(ws, "b");
		Files.writeString(new File(b, "keep.txt").toPath(), "kept");
		// A symbolic link inside ws that points outside it still counts as a project folder,
		// giving a, b, ext and ext2, so 4 to add.
		Files.createSymbolicLink(new File(ws, "ext").toPath(), project(tmp.getRoot(), "ext").toPath());
		// A sibling folder whose name starts with the workspace folder's name is outside it too.
		File ext2 = project(tmp.newFolder("ws2"), "ext2");
		Files.createSymbolicLink(new File(ws, "ext2").toPath(), ext2.toPath());
		assertEquals(0, run());
		assertTrue(output(), output().contains("Projects to add: 4"));

		// b loses its descriptor and is removed. ext2 also loses its descriptor, but like ext it
		// resolves outside ws, so it is skipped and kept. That leaves a, ext and ext2, the 3 known
		// projects.
		new File(b, ".project").delete();
		new File(ext2, ".project").delete();
		assertEquals(0, run());
		String log = output();
		assertTrue(log, log.contains("Project ext is outside the workspace directory, skipped"));
		assertTrue(log, log.contains("Project ext2 is outside the workspace directory, skipped"));
		assertTrue(log, log.contains("Projects to remove: 1"));
		assertTrue(log, log.contains("Removing project " + b + "..."));
		// Removal drops the project from the workspace but leaves its files on disk.
		assertTrue("contents deleted", new File(b, "keep.txt").isFile());

		assertEquals(0, run());
		assertTrue(output(), output().contains("The workspace knows 3 projects"));
		assertTrue(output(), output().contains("Nothing to do"));
	}

	@Test
	public void exitsWithoutWorkbenchWhenNothingToDo() throws Exception {
		assertEquals(0, run());
		assertTrue(output(), output().contains("Nothing to do, the workspace is up to date"));
		assertFalse("workbench started", new File(ws, ".metadata/.plugins/org.eclipse.e4.workbench").exists());
	}

	@Test
	public void logsToLogFile() throws Exception {
		File logFile = new File(tmp.getRoot(), "updater.log");
		assertEquals(0, run("-logfile", logFile.getPath()));
		assertTrue(Files.readString(logFile.toPath()).contains("Nothing to do"));
		assertFalse(output(), output().contains("Nothing to do"));

		// A trailing -logfile without a value is ignored.
		assertEquals(0, run("-logfile"));
		assertTrue(output(), output().contains("Nothing to do"));
	}

	@Test
	public void keepsTheIdeOpenWithNoclose() throws Exception {
		project(ws, "a");
		File logFile = new File(tmp.getRoot(), "updater.log");
		Process p = start("-logfile", logFile.getPath(), "-noclose");
		try {
			// Polls once a second, up to 300 times, until the log file reports "finished".
			for (int i = 0; i < 300 && !(logFile.exists() && Files.readString(logFile.toPath()).contains("finished")); i++)
				Thread.sleep(1000);
			assertTrue(Files.readString(logFile.toPath()).contains("Workspace update finished"));
			assertFalse("the IDE closed", p.waitFor(5, TimeUnit.SECONDS));
		} finally {
			// Child processes are killed before the launcher so that none outlive it and hold the
			// workspace.
			p.descendants().forEach(ProcessHandle::destroyForcibly);
			p.destroyForcibly().waitFor();
		}
		assertEquals(0, run());
		assertTrue(output(), output().contains("The workspace knows 1 projects"));
	}

	@Test
	public void failsWithMinusOne() throws Exception {
		File bad = new File(ws, "bad");
		bad.mkdir();
		Files.writeString(new File(bad, ".project").toPath(), "no description");
		// The process exit status keeps only its low 8 bits, so an exit code of -1 is read back as
		// 255.
		assertEquals(255, run());
		assertTrue(output(), output().contains("Error while updating the workspace: Failed to read the project description"));

		// An error while starting: the log file cannot be opened.
		assertEquals(255, run("-logfile", new File(tmp.getRoot(), "missing/updater.log").getPath()));
		assertTrue(output(), output().contains("Error: " + tmp.getRoot() + "/missing/updater.log"));
	}
}
