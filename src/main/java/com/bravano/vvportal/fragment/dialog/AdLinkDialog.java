package com.bravano.vvportal.fragment.dialog;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.bravano.vvportal.R;

/**
 * The link of an ad the user tapped, offered once the ad page has closed. A link the app can open
 * (its own scheme or a web address) gets an open button; any other is only shown.
 */
public class AdLinkDialog extends DialogFragment {

    public AdLinkDialog() {
    }

    public AdLinkDialog(boolean openable, String url) {
        Bundle args = new Bundle();
        args.putBoolean("key_openable", openable);
        args.putString("key_url", url);
        setArguments(args);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String url = requireArguments().getString("key_url");
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setTitle(R.string.ad_link_title)
                .setMessage(url)
                .setNegativeButton(R.string.ad_link_close, null);
        if (requireArguments().getBoolean("key_openable")) {
            builder.setPositiveButton(R.string.ad_link_open, (dialog, which) -> {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(requireContext(), R.string.open_url_error, Toast.LENGTH_SHORT).show();
                }
            });
        }
        return builder.create();
    }
}
