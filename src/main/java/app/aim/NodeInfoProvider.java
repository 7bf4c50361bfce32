/*
 * Adapts an AccessibilityHost to the platform's node provider. Node creation and focus lookup ask
 * the host for a node and return its info, or null when the host returns no node. Actions go
 * straight to the host. Text search always returns null, and extra data adds nothing.
 */
package app.aim;

import android.os.Bundle;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import java.util.List;

public final class NodeInfoProvider extends AccessibilityNodeProvider {
   public final AccessibilityHost host;

   public NodeInfoProvider(AccessibilityHost host) {
      this.host = host;
   }

   public final void addExtraDataToAccessibilityNodeInfo(int virtualViewId, AccessibilityNodeInfo info, String extraDataKey, Bundle arguments) {
      // getClass only serves to throw a NullPointerException when host is null; nothing is added
      // to info.
      this.host.getClass();
   }

   public final AccessibilityNodeInfo createAccessibilityNodeInfo(int virtualViewId) {
      AccessibilityNode node = this.host.createNode(virtualViewId);
      AccessibilityNodeInfo result;
      if (node == null) {
         result = null;
      } else {
         AccessibilityNodeInfo info = node.info;
         result = info;
      }

      return result;
   }

   public final List findAccessibilityNodeInfosByText(String text, int virtualViewId) {
      // The same null check as above; no matches are ever reported.
      this.host.getClass();
      return null;
   }

   public final AccessibilityNodeInfo findFocus(int focus) {
      AccessibilityNode node = this.host.findFocusedNode(focus);
      AccessibilityNodeInfo result;
      if (node == null) {
         result = null;
      } else {
         AccessibilityNodeInfo info = node.info;
         result = info;
      }

      return result;
   }

   public final boolean performAction(int virtualViewId, int action, Bundle arguments) {
      return this.host.performAction(virtualViewId, action, arguments);
   }
}
