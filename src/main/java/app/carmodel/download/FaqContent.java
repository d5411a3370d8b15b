/*
 * Builds an in-memory FAQ from faq.json. The constructor reads the whole file into faqJson, takes
 * each top-level object's "name" as a section title, then calls loadChildren twice to gather each
 * section's answers and questions. Titles follow the JSON object's key iteration order, while
 * children are looked up by the keys "1", "2", and so on. Read, parse and lookup failures are
 * printed and leave empty data rather than throwing.
 */
package app.carmodel.download;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.download.AppStorage;

/**
 * FAQ titles, questions and answers read from faq.json in the packages directory.
 */
public class FaqContent {

    /**
     * Created when the class is initialized, so faq.json is parsed once, on first use of
     * FaqContent.
     */
    public static final FaqContent INSTANCE = new FaqContent();

    /**
     * Stays empty when faq.json is missing or invalid, so the FAQ shows no sections.
     */
    public JSONObject faqJson = new JSONObject();
    public String[] titles;
    public ArrayList<String>[] answers;
    public ArrayList<String>[] questions;

    public FaqContent() {
        InputStream fis = null;
        InputStreamReader isr = null;

        try {
            fis = new FileInputStream(new File(AppStorage.instance.getPackagesDir()
                    +File.separator+"faq.json"));
            isr = new InputStreamReader(fis, "UTF-8");

            byte[] buffer = null;
            // The buffer is sized from available() and filled by a single read, then decoded as
            // UTF-8 and parsed.
            int size = fis.available();
            buffer = new byte[size];
            fis.read(buffer);
            faqJson = new JSONObject(new String(buffer, "UTF-8"));

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {

            // Both streams are closed here whether reading or parsing succeeded or failed.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (isr != null) {
                try {
                    isr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if(titles == null) {
            ArrayList<String> datas = new ArrayList();
            Iterator<String> keys = faqJson.keys();
            try {
                while (keys.hasNext()) {
                    // Each top-level value must be an object with a "name". The first one that
                    // isn't stops the loop, keeping only the titles gathered before it.
                    datas.add(faqJson.getJSONObject(keys.next()).getString("name"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            titles = new String[datas.size()];
            titles = datas.toArray(titles);
        }
        // Must run after titles is set, because loadChildren sizes its arrays from titles.length.
        answers = loadChildren("answer");
        questions = loadChildren("question");
    }

    public final ArrayList<String>[] loadChildren(String childName) {
        // One list per title, and entry i reads the object under key i+1. For example, three
        // titles read keys "1", "2" and "3". A missing key or "children" array leaves that list
        // empty.
        ArrayList<String>[] children = new ArrayList[titles.length];
        for (int i = 0; i < titles.length; i++) {
            children[i] = new ArrayList();
            JSONArray j = null;
            try {
                j = faqJson.getJSONObject(String.valueOf(i + 1)).getJSONArray("children");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                for (int b = 0; j != null && b < j.length(); b++) {
                    // A child without childName stops this section, keeping the entries added
                    // before it.
                    String tempAnswer = j.getJSONObject(b).getString(childName);
                    // Strips <sup>…<//sup> tags but keeps their text, so "10<sup>2<//sup>" becomes
                    // "102". This must run before the next line, which collapses each "//" into
                    // "/" and would otherwise break the pattern.
                    tempAnswer = tempAnswer.replaceAll("<sup>([^<]*)<//sup>", "$1");
                    tempAnswer = tempAnswer.replaceAll("//", "/");
                    children[i].add(tempAnswer);
                }
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
        }
        return children;
    }

    /**
     * topicIndex indexes titles, so it must be between 0 and titles.length - 1. Each call returns
     * a new array.
     */
    public String[] getAnswers(int topicIndex) {
        String[] tempAnswers = new String[answers[topicIndex].size()];
        return answers[topicIndex].toArray(tempAnswers);
    }

    /**
     * Same contract as getAnswers, but reads the section's question list.
     */
    public String[] getQuestions(int topicIndex) {
        String[] tempQuestion = new String[questions[topicIndex].size()];
        return questions[topicIndex].toArray(tempQuestion);
    }
}
