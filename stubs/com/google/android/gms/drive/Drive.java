/*
 * Stand-in for play-services-drive, which no registry serves: the one member that the plug-in
 * uses, the real scope of the Drive app-data folder.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Scope;

public final class Drive {

    public static final Scope SCOPE_APPFOLDER = new Scope("https://www.googleapis.com/auth/drive.appdata");
}
