package jp.valvirio.tapmailer.editor;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.valvirio.tapmailer.R;

/**
 * 吹き出しツールバー
 * Shown while the subject or body has focus; its buttons call back into the host editor.
 */
public class EditToolbarFragment extends Fragment implements View.OnClickListener {

    /**
     * The host activity implements this to insert placeholders.
     */
    public interface OnFragmentInteractionListener {
        void onDateButtonPressed();

        void onTimeButtonPressed();

        void onLocationButtonPressed();
    }

    private OnFragmentInteractionListener mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mListener = (OnFragmentInteractionListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_toolbar, container, false);
        view.findViewById(R.id.DateButton).setOnClickListener(this);
        view.findViewById(R.id.TimeButton).setOnClickListener(this);
        view.findViewById(R.id.LocationButton).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.DateButton:
            mListener.onDateButtonPressed();
            break;
        case R.id.TimeButton:
            mListener.onTimeButtonPressed();
            break;
        case R.id.LocationButton:
            mListener.onLocationButtonPressed();
            break;
        }
    }
}
