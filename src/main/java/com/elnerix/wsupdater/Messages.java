/*
 * Holds the user-visible texts as public static String fields. Loading the class runs
 * NLS.initializeMessages, which fills each field from the entry with the same key in the
 * properties bundle named by BUNDLE_NAME, so the texts are ready before any field is read.
 */
package com.elnerix.wsupdater;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	/**
	 * Base name of the properties bundle on the class path; NLS binds by exact field name, so
	 * every field below needs a key with the same spelling in that file.
	 */
	private static final String BUNDLE_NAME = "com.elnerix.wsupdater.messages"; //$NON-NLS-1$
	public static String WorkspaceUpdater_5;
	public static String WorkspaceUpdater_6;
	public static String WorkspaceUpdater_7;
	public static String WorkspaceUpdater_8;
	public static String WorkspaceUpdater_9;
	public static String WorkspaceUpdater_10;
	public static String WorkspaceUpdater_11;
	public static String WorkspaceUpdater_12;
	public static String WorkspaceUpdater_13;
	public static String WorkspaceUpdater_14;
	public static String WorkspaceUpdater_15;
	public static String WorkspaceUpdater_16;
	public static String WorkspaceUpdater_17;
	public static String WorkspaceUpdater_18;
	public static String WorkspaceUpdater_19;
	public static String WorkspaceUpdater_20;
	public static String WorkspaceUpdater_22;
	public static String WorkspaceUpdater_23;
	public static String WorkspaceUpdater_25;
	public static String WorkspaceUpdater_26;
	public static String WorkspaceUpdater_28;
	public static String WorkspaceUpdater_29;
	public static String WorkspaceUpdater_31;
	public static String WorkspaceUpdater_32;
	public static String WorkspaceUpdater_34;
	public static String WorkspaceUpdater_35;
	public static String WorkspaceUpdater_36;
	public static String WorkspaceUpdater_37;
	public static String WorkspaceUpdater_38;
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Private, since the class is used only through its static fields.
	 */
	private Messages() {
	}
}
