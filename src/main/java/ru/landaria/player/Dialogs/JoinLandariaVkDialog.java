/*
 * Shows a themed dialog built from the join-group layout, whose join button calls joinIfOnline.
 * When the network is available, that method queues the group join on a background pool and
 * returns true, and the dialog closes. Otherwise it shows a toast and returns false, leaving the
 * dialog open.
 */
package ru.landaria.player.Dialogs;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import java.io.IOException;

import org.json.JSONException;

import ru.landaria.player.Helpers.AppLog;
import ru.landaria.player.R;
import ru.landaria.player.utils.PlayerUtils;
import ru.landaria.player.utils.ToastUtils;
import ru.landaria.player.Apis.VkApi;

public class JoinLandariaVkDialog extends AbsThemedDialog {
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.buttonJoin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Offline, the dialog stays open so the user can retry after the toast.
                if (joinIfOnline()) {
                    dismiss();
                }
            }
        });
    }

    // Starts joining the group in the background when online, otherwise asks to check the connection.
    public static boolean joinIfOnline() {
        if (PlayerUtils.isNetworkAvailable()) {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        VkApi.getInstance().joinGroup();
                    } catch (IOException | JSONException e) {
                        AppLog.logError(e);
                    }
                }
            });

            // True means the request was queued, not that it completed.
            return true;
        }

        ToastUtils.showShortRes(R.string.check_internet);

        return false;
    }

    @Override
    public int getLayoutId() {
        // This layout must contain buttonJoin, because onViewCreated looks it up by id.
        return R.layout.dialog_join_group;
    }
}
