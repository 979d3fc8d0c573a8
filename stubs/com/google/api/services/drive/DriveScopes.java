/* Stand-in for google-api-services-drive's DriveScopes: the scope the app asks for. */
package com.google.api.services.drive;

public class DriveScopes {

    public static final String DRIVE_FILE = "https://www.googleapis.com/auth/drive.file";
}
