/*
 * Holds the file name constant "patch.jar"; instances carry no state.
 */
package eu.pelnemex.conversations.model.own;

import com.dodola.rocoo.Hack;

public class PatchResource {

	public static final String patchJar = "patch.jar";

	public PatchResource() {
		if (Boolean.FALSE) {
			System.out.println(Hack.class);
		}
	}
}
