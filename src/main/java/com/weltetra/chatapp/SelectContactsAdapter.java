/*
 * Turns the activity's User list into checkable rows with letter section headers, keeping checked
 * state in a boolean array parallel to the list. The array must be rebuilt with resetSelection
 * whenever the list's size changes, because setChecked, isChecked and getView all index it by
 * position. getView picks its avatar source from the owning activity's selectType, and
 * getPositionForSection lets the sidebar jump to the first row whose username starts with a given
 * letter.
 */
package com.weltetra.chatapp;

import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.weltetra.chatapp.models.User;
import com.weltetra.chatapp.uk.R;

import java.util.List;

public class SelectContactsAdapter extends BaseAdapter implements SectionIndexer{
    private List<User> contacts;
    private SelectContactsActivity context;
    /**
     * One flag per row of contacts, by position.
     */
    private boolean[]  selection;
    
    public class ViewHolder { 
    	TextView cSection;
        ImageView imgAvatar;
        TextView txtUsername;
        TextView txtSubText;
        CheckBox chkSelected;
    }
    
    public SelectContactsAdapter(SelectContactsActivity activity, List<User> users){
        // The list is held by reference; the activity fills it through getContacts.
        contacts = users;
        context = activity;
        resetSelection();
    }
    
    public int getCount() {
        return contacts.size();
    }

    public Object getItem(int position) {
        return contacts.get(position);
    }

    public long getItemId(int position) {
        return position;
    }
    public void setChecked(int position,boolean check){
    	selection[position]=check;
    }
    public boolean isChecked(int position){
    	return selection[position];
    }
    public List<User> getContacts(){
    	return contacts;
    }
    public void resetSelection(){
        selection =  new boolean[contacts.size()];
    }
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        final User user = contacts.get(position);
        
        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = context.getLayoutInflater();
            convertView = inflater.inflate(R.layout.select_contacts_row, null);
            holder.cSection = (TextView)convertView.findViewById(R.id.csection);
            holder.imgAvatar = (ImageView) convertView.findViewById(R.id.imgProfilePic);
            holder.txtUsername = (TextView) convertView.findViewById(R.id.ctextView);
            holder.txtSubText = (TextView) convertView.findViewById(R.id.txt_subtext);
            holder.chkSelected = (CheckBox) convertView.findViewById(R.id.selectedMark);
           
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag(); 
        }
        // Recycled rows are reset before reuse: sub text and header hidden, default avatar shown,
        // and any download still bound to this ImageView cancelled so its late result cannot
        // overwrite the new row's picture.
        holder.txtSubText.setVisibility(View.GONE);
        holder.cSection.setVisibility(View.GONE);
        holder.imgAvatar.setImageResource(R.drawable.default_avatar);
        if(ImageDownloadTask.tasks.containsKey(holder.imgAvatar))ImageDownloadTask.tasks.get(holder.imgAvatar).cancel(true);
        
        if(context.selectType==SelectContactsActivity.TYPE_PHONE_CONTACTS_EMAIL || context.selectType==SelectContactsActivity.TYPE_PHONE_CONTACTS_SMS ){
        	holder.txtSubText.setVisibility(View.VISIBLE);
        	holder.txtSubText.setText(user.email);
        	if (user.photo!=null) {
                try {
                	Bitmap photo = ChatApp.getApp().getBitmaps().get(user.photo);
                	// On a cache miss the thumbnail URI is decoded through the content resolver
                	// and then cached under the same key.
                	if (photo==null) photo = MediaStore.Images.Media.getBitmap(context.getContentResolver(), Uri.parse(user.photo));
                    if (photo!=null){ 
                    	holder.imgAvatar.setImageBitmap(photo);
                    	ChatApp.getApp().getBitmaps().put(user.photo, photo);
                    }
                }catch(Exception ex){ex.printStackTrace();}
            }
        }else{
        	// App users' photos are loaded through ImageDownloadTask instead of the content
        	// resolver.
        	ImageDownloadTask.setImage(user.photo, holder.imgAvatar, true);	
        }
        holder.chkSelected.setChecked(selection[position]);

        String label = contacts.get(position).username;
		char firstChar = label.toUpperCase().charAt(0);
		
		// A header shows on the first row and wherever the uppercase first letter differs from the
		// row above; with "anna", "Ben", "bob" rows 0 and 1 get A and B, row 2 none. This relies
		// on the list being sorted.
		if (position == 0) {
			holder.cSection.setText(label.toUpperCase().substring(0, 1));
			holder.cSection.setVisibility(View.VISIBLE);
		} else {
			String preLabel = contacts.get(position - 1).username;
			char preFirstChar = preLabel.toUpperCase().charAt(0);
			if (firstChar != preFirstChar) {
				holder.cSection.setText(label.toUpperCase().substring(0, 1));
				holder.cSection.setVisibility(View.VISIBLE);
			}
		}

        holder.txtUsername.setText(label);
         return convertView;
    }
    
    @Override
	public int getPositionForSection(int section) {
		// '#' jumps to the top of the list
		if (section == '#') return 0;
			
		for (int i = 0; i < contacts.size(); i++) {
			String username = contacts.get(i).username;
			char firstChar = username.toUpperCase().charAt(0);
			
			if (firstChar == section) return i;
		}
		
		return -1;
	}

	@Override
	public int getSectionForPosition(int arg0) {
		return 0;
	}

	@Override
	public Object[] getSections() {
		return null;
	}
}
