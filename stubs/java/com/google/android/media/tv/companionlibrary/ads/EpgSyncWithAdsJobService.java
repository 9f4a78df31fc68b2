/* Stand-in for the TV companion library's EpgSyncWithAdsJobService, used by the app and its tests. */
package com.google.android.media.tv.companionlibrary.ads;

import com.google.android.media.tv.companionlibrary.sync.EpgSyncJobService;

/**
 * The sync for inputs whose programs may carry advertisements; the app's carry none, so it syncs
 * the programs as they are.
 */
public abstract class EpgSyncWithAdsJobService extends EpgSyncJobService {
}
