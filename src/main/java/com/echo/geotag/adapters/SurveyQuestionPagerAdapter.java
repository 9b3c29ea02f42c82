/*
 * Serves one survey question per ViewPager page. getItem builds a fresh fragment of the given
 * class and passes it, as arguments, the page position, the question count, the question id at
 * that position, and the survey and client survey keys. instantiateItem records each fragment the
 * pager shows under its position as a weak reference, so getFragment can reach a live page later.
 * The Survey's question list sets both the page count and the page order.
 */
package com.echo.geotag.adapters;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.echo.geotag.objects.ClientSurvey;
import com.echo.geotag.objects.Survey;
import com.echo.geotag.surveys.QuestionFragment;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

/***
 * Separate pages are questions.
 * The pager stores a ref to all the created fragments so they can be looked up by position.
 */
public class SurveyQuestionPagerAdapter<F extends Fragment> extends FragmentStatePagerAdapter {

    private String skey,cskey;
    /**
     * Maps each position to its page. The weak references let fragments the pager destroys be
     * collected. Entries are overwritten when a position is shown again, and never removed.
     */
    public HashMap<Integer, WeakReference<QuestionFragment>> fragment_hash;
    private final Class<F> fragmentClass;
    private List<String> q_id_list;


    public SurveyQuestionPagerAdapter(FragmentManager fm, Class<F> clazz, String[] qid_list, Survey s, ClientSurvey cs) {
        super(fm);
        fragmentClass = clazz;
        // Question ids come from the Survey's q_id_list, so getCount and each page's qid follow
        // that list.
        q_id_list = s.q_id_list;
        skey = s.key;
        cskey = cs.key;
        fragment_hash = new HashMap<>();
    }

    @Override
    public F getItem (int position) {

        if (q_id_list.size() > position) {
            String qid = q_id_list.get(position);

            F fragment = null;
            try {
                // Reflection needs a public no-argument constructor on F; any failure is rethrown
                // unchecked.
                fragment = fragmentClass.newInstance();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            Bundle args = new Bundle();
            args.putInt("pos",position);
            args.putInt("total",q_id_list.size());
            args.putString("qid",qid);
            args.putString("skey",skey);
            args.putString("cskey",cskey);
            fragment.setArguments(args);
            return fragment;
        }

        // A position at or past the question count gets no fragment.
        return null;
    }

    @Override
    public Object instantiateItem (ViewGroup container, int position) {

        // The base class may hand back a restored fragment without calling getItem. The cast fails
        // unless F is a QuestionFragment type.
        QuestionFragment fragment = (QuestionFragment)super.instantiateItem(container, position);
        WeakReference<QuestionFragment> fref = new WeakReference<QuestionFragment>(fragment);
        fragment_hash.put(position, fref);
        return fragment;
    }

    public QuestionFragment getFragment (int key) {
        WeakReference<QuestionFragment> fref = fragment_hash.get(key);
        if (fref != null) {
            // Null when the position was never shown or its fragment has been collected.
            return fref.get();
        } else {
            return null;
        }
    }


    @Override
    public int getCount() {
        return q_id_list.size();
    }
}
