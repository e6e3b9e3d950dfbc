/*
 * Document tab of the share picker. It fills the base list with files from a shared FileList
 * instance and rebuilds the list when that instance reports an update while the tab is in front.
 * Each row is checked if its path is already in the shared selection, and each document opens as
 * plain text.
 */
package me.hada.share.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.util.ArrayList;

import me.hada.share.R;
import me.hada.share.service.IShareTask;
import me.hada.util.LogEx;
import me.hada.util.file.FileList;
import me.hada.util.file.IFileList;

public class DocActivity extends AppActivity implements IFileList.IFileListUpdateListener {
    IFileList m_file_list;
    private Drawable m_icon;

    private static final String HEADER_DOC = "文档选项";
    private static final String DELETE_PROMPT_DOC = "您确定删除此文档吗？";
    
    public void onCreate(Bundle savedInstanceState) {
        LogEx.v("enter");
        // The icon and file list are set before super.onCreate, so they are ready if the base
        // class builds its items during creation.
        m_icon  = getResources().getDrawable(R.drawable.default_icon_doc);
        // document file list
        m_file_list = FileList.getInstance(0);
        m_file_list.refresh();
        super.onCreate(savedInstanceState);
    }
    
    /**
     * IDs run from 0 in the order the file list returns the files. A row is checked when its path
     * is in mShareList, which is keyed by path for this type.
     */
    protected ArrayList<PickItem> quaryItems() {
        ArrayList<PickItem> items = new ArrayList<PickItem>();
        int count = 0;

        ArrayList<File> files = m_file_list.getFiles();
        
        for (File file : files) {
            PickItem item = new PickItem();
            item.setID(count++);
            item.setIcon(m_icon);
            item.setName(file.getName());
            item.setPath(file.getPath());
            item.setSize(file.length());
            item.setDesc(formatSize(item.getSize()));
            item.setChecked(mShareList.contains(file.getPath()));
            items.add(item);
        }
        
        return items;
    }

    @Override
    public void onResume() {
        LogEx.v("enter");
        super.onResume();
        m_file_list.registerListener(this);
    }
    
    public void onPause() {
        LogEx.v("enter");
        super.onPause();
        // Detaches the listener while paused, so file list updates do not rebuild a hidden tab.
        m_file_list.registerListener(null);
    }

    @Override
    public void onUpdate() {
        LogEx.v("enter");
        refresh();
    }

    /**
     * TYPE_OTHER_FILE, one of the path-keyed types that ExchangeActivity sends by file path.
     */
    @Override
    public int type() {
        return IShareTask.TYPE_OTHER_FILE;
    }
    
    @Override
    protected String getDeletePrompt() {
        return DELETE_PROMPT_DOC;
    }

    @Override
    protected String getHeaderTitle() {
        return HEADER_DOC;
    }

    @Override
    protected boolean canOpenAndDelete() {
        return true;
    }

    @Override
    protected Intent getOpenIntent(PickItem pick_item) {
        Intent intent = new Intent();
        intent.setAction(android.content.Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            
        Uri uri = Uri.fromFile(new File(pick_item.getPath()));
        // Every document is opened with the text/plain type, whatever its extension.
        intent.setDataAndType(uri, "text/plain");
        
        return intent;
    }
}
