// Stand-in for the platform's SharePoint access. SharePoint is an outside service: the setting
// "sharepoint.<client>" says whether the current client keeps its documents there, and they are read
// from the local folder that the setting "sharepoint.folder" names.
package com.solsarel.dms;

import java.nio.file.Files;
import java.nio.file.Paths;

import com.solsarel.DefaultConfiguration;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.entities.Client;

public class SharepointHelper {
	public static boolean checkIfSharepoint(IdentityManager identityManager) {
		Client client = identityManager.getCurrentClient();
		return client != null && Boolean.parseBoolean(DefaultConfiguration.getPropertyValueByPath(new String[] { "sharepoint", client.getName() }));
	}

	public static byte[] downloadDocument(String name, String folder) throws Exception {
		return Files.readAllBytes(Paths.get(DefaultConfiguration.getPropertyValue("sharepoint.folder"), folder, name));
	}
}
