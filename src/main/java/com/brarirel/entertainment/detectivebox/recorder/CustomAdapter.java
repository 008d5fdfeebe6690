package com.brarirel.entertainment.detectivebox.recorder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brarirel.entertainment.detectivebox.R;

import java.util.ArrayList;
import java.util.List;

public class CustomAdapter extends ArrayAdapter<CustomData>
{
    private LayoutInflater layoutInflater_;
    private ArrayList<Integer> mCheckedItems;
    ListView listView;
	private boolean rowsEnabled;
	
    /**
     * コンストラクタ
     */
    public CustomAdapter(Context context, int textViewResourceId, List<CustomData> objects)
    {
        super(context, textViewResourceId, objects);
        layoutInflater_ = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mCheckedItems = new ArrayList<Integer>();
    }

    /**
     * データがViewと紐付けられる際に呼び出される。Viewの中身を書き換えてデータと表示を一致させる。
     */
    public View getView(int position, View convertView, ViewGroup parentView)
    {
        // Rows from player_row are reused through convertView, so every field is rewritten on each
        // call. parentView must be a ListView, because it is cast to read the checked position.
        CustomData item = getItem(position);
        View view=null;
        
        //一度作ったものを再利用したい(スピードの改善＆メモリの効率化)
		if (convertView != null)
		{
			view = convertView;
		}
		else
		{
			// 新しく作る
			view = layoutInflater_.inflate(R.layout.player_row, null);

		}
		
		// rowsEnabled is one value for all rows. It follows PlayerActivity's flags at the latest
		// getView, so rows are selectable only while neither playing nor paused.
		if ((PlayerActivity.mPlayFlag == false) && (PlayerActivity.mPauseFlag == false))
		{
			// trueは選択可能
			rowsEnabled = true;
			isEnabled(position);
		}
		else
		{
			// falseは選択不可
			rowsEnabled = false;
			isEnabled(position);
		}
		
        	// クリックされた行を背景色を変える
        if(position == ((ListView)parentView).getCheckedItemPosition())
        {
            // 選択された場合の背景色
		    view.setBackgroundResource(R.color.list_on);
        }
        else
        {
            // 非選択時の背景色
        	 view.setBackgroundResource(R.color.list_off);
        }

        TextView tvFileName_ =(TextView)view.findViewById(R.id.name);
        // 拡張子を取り除いた，ファイル名のみを表示する。
        String name_ = Utility.removeExtension(item.getFileName())[0];
        tvFileName_.setText(name_);
        
        // 録画日付
        TextView tvTextDate_ = (TextView)view.findViewById(R.id.date);
        // 日付＆録画時間を取得した後の表示.
        tvTextDate_.setText(item.getTextDate());
        
        // ファイルサイズの変数を定義する.
        TextView tvFileSize_ = (TextView)view.findViewById(R.id.filesize);
        tvFileSize_.setText(item.getFileSize());
        
        return view;
    }

    /**
     * 選択された項目一覧を返す
     *
     * @return mCheckedItems
     */
    public List<Integer> getSelectedPhotoIds() {
        // Nothing in this class adds to mCheckedItems, and the live list is returned.
        return mCheckedItems;
    }
    
    /**
     * Returns the rowsEnabled set by the most recent getView, so every position gives the same
     * answer.
     */
    public boolean isEnabled(int position)
    {
        return rowsEnabled;
    }
}
