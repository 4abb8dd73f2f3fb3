// Stand-in for Rocoo's com.dodola.rocoo.Hack (not served by any registry here): the app only names
// the class literal (Hack.class) in code that never runs, so an empty class is all it needs.
package com.dodola.rocoo;

public class Hack {
}
