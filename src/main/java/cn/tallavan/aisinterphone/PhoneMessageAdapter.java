/*
 * Backs a chat ListView. add stamps text with the current time and a sender type and appends it,
 * then refreshes the list. getView reuses or inflates a message_item row and shows one side's
 * avatar and bubble background according to the sender type.
 */
package cn.tallavan.aisinterphone;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class PhoneMessageAdapter extends BaseAdapter {
	/**
	 * The inflater is static, so each new adapter replaces it with the inflater for its own
	 * context.
	 */
	private static LayoutInflater mInflater = null;
	private ArrayList<PhoneMessage> mMessageList = null;
	
	public static final int SENDER_TYPE_THIS = 0;
	public static final int SENDER_TYPE_THAT = 1;

	public PhoneMessageAdapter(Context context, ArrayList<PhoneMessage> messageList) {
		mInflater = (LayoutInflater) context
		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// A null list becomes a new empty one, so add always works. A supplied list is kept by
		// reference and grows with every add.
		mMessageList = messageList;
		if (mMessageList == null) {
			mMessageList = new ArrayList<PhoneMessage>();
		}
	}
		
	public void add(String message, int senderType) {
		PhoneMessage pm = new PhoneMessage();
		pm.setSenderType(senderType);
		pm.setSendTime(Calendar.getInstance().getTime());
		pm.setContent(message);
		
		mMessageList.add(pm);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return (mMessageList == null) ? 0 : mMessageList.size();
	}

	@Override
	public Object getItem(int position) {
		return (mMessageList == null) ? null : mMessageList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// A message's id is its position in the list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused, and every child view is set below, so no state from a row's
		// previous message is left behind.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.message_item, null);
		}
		TextView tvSendDate = (TextView)convertView.findViewById(R.id.tvSendTime);
		ImageView imageThatHeader = (ImageView)convertView.findViewById(R.id.imageThatHeader);
		ImageView imageThisHeader = (ImageView)convertView.findViewById(R.id.imageThisHeader);
		TextView tvContent = (TextView)convertView.findViewById(R.id.tvMessageContent);		
		
		PhoneMessage mess = mMessageList.get(position);
		// The send time uses the default locale's date-time format.
		tvSendDate.setText(DateFormat.getDateTimeInstance().format(mess.getSendTime()));	
		
		// Only SENDER_TYPE_THIS gets this side's avatar and bubble; SENDER_TYPE_THAT or any other
		// value is drawn as the other side.
		if (mess.getSenderType() == SENDER_TYPE_THIS) {			
			imageThatHeader.setVisibility(View.INVISIBLE);		
			imageThisHeader.setVisibility(View.VISIBLE);
			tvContent.setBackgroundResource(R.drawable.chatto_bg_voice_playing);
		} else {
			imageThatHeader.setVisibility(View.VISIBLE);	
			imageThisHeader.setVisibility(View.INVISIBLE);
			tvContent.setBackgroundResource(R.drawable.chatfrom_bg_voice_playing);
		}
		tvContent.setText(mess.getContent());
		return convertView;
	}

}
