package jp.valvirio.tapmailer;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import jp.valvirio.tapmailer.helper.LabelHelper;

/**
 * ラベル選択ダイアログ
 * Lists the six label captions, each on its label colour, with the current one checked. The caller
 * sets the item click listener on getListView() before show().
 */
public class LabelSelectDialog extends Dialog {

    private ListView mListView;

    public LabelSelectDialog(Context context, int currentLabelIndex) {
        super(context);
        mListView = new ListView(context);
        mListView.setAdapter(new ArrayAdapter<String>(context,
                android.R.layout.simple_list_item_single_choice, LabelHelper.getCaptions()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                view.setBackgroundColor(LabelHelper.getColor(getContext(), position));
                return view;
            }
        });
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView.setItemChecked(currentLabelIndex, true);
        setContentView(mListView);
    }

    public ListView getListView() {
        return mListView;
    }
}
