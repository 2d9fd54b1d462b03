package com.seltatro.rtvservice.manager;

import com.seltatro.android.app.BaseService;

/**
 * Runs the install task that SyntrolService.update asks for (action ACTION_UPDATE).
 */
public class DownloadService extends BaseService {
}
