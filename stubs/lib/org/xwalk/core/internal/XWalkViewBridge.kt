/*
 * Stand-in for Crosswalk's internal view bridge (Crosswalk is a web renderer that no registry
 * serves): the settings the app reaches through XWalkView's private getBridge.
 */
package org.xwalk.core.internal

import org.xwalk.core.XWalkSettings

class XWalkViewBridge(val settings: XWalkSettings)
