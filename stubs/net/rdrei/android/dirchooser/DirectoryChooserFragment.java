/*
 * Stand-in for the DirectoryChooser library's fragment (see DirectoryChooserConfig): a dialog
 * that lists the current folder's subfolders (and ".." to go up), and reports the current folder
 * on "Choose", or a cancel; with "New folder" when creating folders is enabled.
 */
package net.rdrei.android.dirchooser;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the current folder's subfolders, skipping names that start with a dot, with ".." first
 * when there is a parent; a tap moves into that folder and lists it again. This stub never reads
 * the config's allowReadOnlyDirectory or allowNewDirectoryNameModification. Its new-folder button
 * makes newDirectoryName at once and reports it only if mkdirs succeeds.
 */
public class DirectoryChooserFragment extends DialogFragment {
    public interface OnFragmentInteractionListener {
        void onSelectDirectory(String path);

        void onCancelChooser();
    }

    private DirectoryChooserConfig config;
    private OnFragmentInteractionListener listener;
    private boolean mEnableCreateFolder = true;
    private String mTitle;
    private File current;

    public static DirectoryChooserFragment newInstance(DirectoryChooserConfig config) {
        DirectoryChooserFragment fragment = new DirectoryChooserFragment();
        fragment.config = config;
        fragment.current = new File(config.initialDirectory);
        return fragment;
    }

    public void setDirectoryChooserListener(OnFragmentInteractionListener listener) {
        this.listener = listener;
    }

    public void setmEnableCreateFolder(boolean enableCreateFolder) {
        mEnableCreateFolder = enableCreateFolder;
    }

    public void setmTitle(String title) {
        mTitle = title;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        ListView list = new ListView(getActivity());
        list.setAdapter(adapter);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(mTitle != null ? mTitle : current.getPath())
                .setView(list)
                .setPositiveButton(android.R.string.ok, (d, which) -> listener.onSelectDirectory(current.getPath()))
                .setNegativeButton(android.R.string.cancel, (d, which) -> listener.onCancelChooser());
        if (mEnableCreateFolder) {
            builder.setNeutralButton(config.newDirectoryName, (d, which) -> {
                File created = new File(current, config.newDirectoryName);
                if (created.mkdirs()) {
                    listener.onSelectDirectory(created.getPath());
                }
            });
        }
        list.setOnItemClickListener((parent, view, position, id) -> {
            String name = adapter.getItem(position);
            current = name.equals("..") ? current.getParentFile() : new File(current, name);
            listFolders(adapter);
        });
        listFolders(adapter);
        return builder.create();
    }

    private void listFolders(ArrayAdapter<String> adapter) {
        List<String> names = new ArrayList<>();
        File[] files = current.listFiles(File::isDirectory);
        if (files != null) {
            for (File f : files) {
                if (!f.getName().startsWith(".")) {
                    names.add(f.getName());
                }
            }
        }
        Collections.sort(names);
        if (current.getParentFile() != null) {
            names.add(0, "..");
        }
        adapter.clear();
        adapter.addAll(names);
    }
}
