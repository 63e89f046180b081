// Stand-in for the HTTP plugin, a third-party Capacitor plugin whose sources need the real Capacitor
// runtime: registered by MainActivity, with none of its methods, which are not this project's.
package com.getcapacitor.plugin.http;

import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;

/**
 * Only the inherited addListener answers here; any other call gets the bridge's no-method error.
 */
@NativePlugin
public class Http extends Plugin {
}
