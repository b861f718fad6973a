/*
 * setLikes replaces the adapter's whole list. getView reuses the moment comment row with its
 * comment and timestamp hidden, and fills in the liker's name and avatar.
 */
package com.weltetra.chatapp;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltetra.chatapp.models.MomentLike;
import com.weltetra.chatapp.models.User;
import com.weltetra.chatapp.uk.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the users who liked a moment: avatar and username, in the comment row layout.
 */
public class MomentLikesAdapter extends BaseAdapter {

    private BaseActivity mContext;
    protected List<MomentLike> mLikes;

    public MomentLikesAdapter(BaseActivity ctx) {
        mContext = ctx;
        mLikes = new ArrayList<MomentLike>();
    }

    public void setLikes(MomentLike[] likes) {
        mLikes.clear();
        // A null array throws here; an empty one leaves the list empty.
        mLikes.addAll(Arrays.asList(likes));
    }

    public List<MomentLike> getLikes() {
        // This is the live list, not a copy, so changes made through it show in the adapter.
        return mLikes;
    }

    @Override
    public int getCount() {
        return mLikes.size();
    }

    @Override
    public Object getItem(int position) {
        return mLikes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MomentLike like = mLikes.get(position);

        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.single_moment_comment, parent, false);
            // These are hidden only when a row is inflated; rows this adapter recycles come back
            // already hidden.
            convertView.findViewById(R.id.txtComment).setVisibility(View.GONE);
            convertView.findViewById(R.id.txtTimestamp).setVisibility(View.GONE);
        }

        ((TextView) convertView.findViewById(R.id.txtUsername)).setText(like.user);
        ImageView imgProfilePic = (ImageView) convertView.findViewById(R.id.imgProfilePic);
        // The avatar is reset to the default first, so a recycled row never shows the previous
        // liker's photo.
        imgProfilePic.setImageResource(R.drawable.default_avatar);

        // Likers that ChatApp cannot find keep the default avatar.
        User user = ChatApp.getApp().findUser(like.user);
        if (user != null)
            ImageDownloadTask.setImage(user.photo, imgProfilePic, true);

        return convertView;
    }
}
