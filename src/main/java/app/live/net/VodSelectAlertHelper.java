/*
 * Fetches a VOD recording list and lets the user pick one. AjaxCallback parses the server text
 * into items and calls showVodSelectDialog, which lists the entries, greys out the current one and
 * plays the chosen index. The fields are public and shared with AjaxCallback, so context,
 * inflater, the layout and text view ids, the callback and the progress dialog must be set before
 * a fetch completes. Every use casts the callback to MessageCallback, so it must be one.
 */
package app.live.net;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.vod.viewer.MessageCallback;

import java.util.ArrayList;
import java.util.List;

import kr.co.zalnevik.libanchorlive.utility.SB_DLog;

public class VodSelectAlertHelper {
    public Context context;

    public int timeoutMillis = 3000;

    public HttpFetchTask fetchTask;

    public ProgressDialog progressDialog;

    public Callback callback;

    public List<String> items = new ArrayList<String>();

    public LayoutInflater inflater;

    public int textViewRes;

    public int itemLayoutRes;

    // 진행 중인 요청을 취소하고 콜백에 알림
    public DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            SB_DLog.secretD("VodSelectAlertHelper", "ajax cancel");
            // Setting the flag makes the fetch return null without an error, so AjaxCallback is
            // not called; the failure is reported from here instead.
            HttpFetchTask task = fetchTask;
            if (task != null) {
                task.cancelled.set(true);
            }
            ((MessageCallback) callback).onFailure("user cancel");
        }
    };

    public interface Callback {

    }

    // 서버에서 전송받은 레코딩된 리스트를 파싱하여 목록에 추가
    public final void parseVodList(String str, List<String> itemArr)
    {
        // vod:: 이후 레코딩 리스트가 추가됨.
        int start = str.indexOf("date=") + 5;
        // Takes the 10 characters right after "date="; when that key is present with fewer than 10
        // characters after it, substring throws.
        int end = start + 10;
        String date = str.substring(start, end);

        // The list starts after the first "vod::" that follows that date.
        start = str.indexOf("vod::", end) + 5;

        end = str.indexOf(".vod|", start);

        List<String> recordItems = new ArrayList<String>();
        // Each record runs up to the next ".vod|"; for "vod::a.vod|b.vod|" the records are "a" and
        // "b". Text after the last separator is not added.
        while(end != -1)
        {
            recordItems.add(str.substring(start, end));
            start = end + 5;
            end = str.indexOf(".vod|", start);
        }

        for (String recordItem : recordItems) {
            SB_DLog.debugD("VodSelectAlertHelper", recordItem + ".vod");
            int recordLength = recordItem.length();
            // Reads the last 14 characters of a record as 4 year, 2 month, 2 day, 2 hour and 2
            // minute digits and drops the final 2; a record shorter than 14 characters makes
            // substring throw.
            String dateStr = recordItem.substring(recordLength - 14, recordLength - 10) + "년 " + recordItem.substring(recordLength - 10, recordLength - 8) + "월 " + recordItem.substring(recordLength - 8, recordLength - 6) + "일";
            String timeStr = recordItem.substring(recordLength - 6, recordLength - 4) + ":" + recordItem.substring(recordLength - 4, recordLength - 2);
            String itemStr = dateStr + "   " + timeStr;
            // Appended in record order, so a row's position in the dialog equals its position in
            // the server list.
            itemArr.add(itemStr);
        }
    }

    // vod 파일 선택창을 화면에 보여줌
    public final void showVodSelectDialog(List<String> data, int itemLayoutRes, int textViewRes) {
        // 어댑터 생성
        VodListAdapter adapter = new VodListAdapter(data, ((MessageCallback) callback).outer.owner.currentIndex, itemLayoutRes, textViewRes);
        // The adapter is given currentIndex, read through the callback, as the greyed and disabled
        // row.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle("재생 목록");
        // 다이얼로그에 어댑터 설정
        alertDialogBuilder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the clicked row's position, passed unchanged to playVod.
                SB_DLog.debugD("VodSelectAlertHelper", "select id : " + which);
                ((MessageCallback) callback).outer.owner.playVod(which);
                dialog.dismiss();
            }
        });

        // Created and shown on the calling thread, so this must run on the UI thread; AjaxCallback
        // calls it from onPostExecute, which runs there.
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    // vod 목록 어댑터
    public class VodListAdapter extends BaseAdapter {
        public List<String> items;
        public int selectedIndex = -1; // -1로 초기화하여 선택된 아이템이 없음을 표시
        public int itemLayoutRes;
        public int textViewRes;

        public VodListAdapter(List<String> items, int clickedIndex, int itemLayoutRes, int textViewRes) {
            this.items = items;
            // Replaces the -1 default; a clickedIndex of -1 leaves every row enabled and black.
            this.selectedIndex = clickedIndex;
            this.itemLayoutRes = itemLayoutRes;
            this.textViewRes = textViewRes;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycled rows reuse the holder kept in their tag, so findViewById runs only when a
            // row is first inflated; inflater must be set by then.
            if (convertView == null) {
                convertView = inflater.inflate(itemLayoutRes, parent, false);
                holder = new ViewHolder();
                holder.textView = convertView.findViewById(textViewRes);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            TextView textView = holder.textView;
            textView.setText(VodSelectAlertHelper.this.items.get(position)); // 아이템 텍스트 설정

            if (position == selectedIndex) {
                textView.setTextColor(Color.GRAY); // 다른 색상 (회색)
            } else {
                textView.setTextColor(Color.BLACK); // 기본 색상 (검정)
            }

            return convertView;
        }

        @Override
        public boolean isEnabled(int position) {
            // A disabled row does not pass clicks to the dialog's listener, so the current VOD
            // cannot be chosen again from this list.
            return position != selectedIndex; // 선택된 아이템은 클릭 비활성화
        }

        public class ViewHolder {
            public TextView textView;
        }
    }
}
