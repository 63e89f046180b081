// Stand-in for the zip plugin, a third-party Capacitor plugin whose sources need the real Capacitor
// runtime: registered by MainActivity, with none of its methods, which are not this project's.
package co.fitcom.capacitor;

import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;

@NativePlugin
public class ZipPlugin extends Plugin {
}
