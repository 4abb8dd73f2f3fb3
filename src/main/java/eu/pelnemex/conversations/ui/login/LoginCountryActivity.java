/*
 * Shows a country-code picker. It reads the CountryCode.txt asset line by line, splits each line
 * on commas, lists the rows and returns the chosen code to the caller as the activity result.
 * onCreate must fill countryList, characterIndexList and counts before initView, because the
 * adapter, the section indexer and the side blade view are all built from those three fields.
 * Tapping a row finishes with RESULTCODE and the row's third column. Tapping a blade letter
 * scrolls the list to that letter's section.
 */
package eu.pelnemex.conversations.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dodola.rocoo.Hack;

import eu.pelnemex.conversations.R;
import eu.pelnemex.conversations.ui.adapter.CountryListAdapter;
import eu.pelnemex.conversations.ui.friends.widget.sortlistview.BladeView;
import eu.pelnemex.conversations.ui.friends.widget.sortlistview.MySectionIndexer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/** 选择国家码的界面 */
public class LoginCountryActivity extends LoginBaseActivity {
  /**
   * Extra key that holds the chosen code in the result Intent built by returnCountryCode.
   */
  public static final String COUNTRYCODE = "countrycode";
  /**
   * Result code handed to setResult when a country is picked; a caller compares the returned code
   * with this value.
   */
  public static final int RESULTCODE = 0x44df;

  /**
   * Parsed rows, one String[] per line of the asset; index 0 is the grouping letter and index 2 is
   * the code that is returned.
   */
  private List<String[]> countryList;
  private BladeView bladeView;
  protected CountryListAdapter countryListAdapter;
  private MySectionIndexer mIndexer;
  private List<String> characterIndexList;
  /**
   * Row count for each entry of characterIndexList, in the same order; for example, rows A, A, B
   * give letters [A, B] and counts [2, 1].
   */
  private int[] counts;
  ListView countryListView;

  public LoginCountryActivity() {
    // Boolean.FALSE unboxes to false, so this print never runs; it only keeps a reference to the
    // Hack class.
    if (Boolean.FALSE) {
      System.out.println(Hack.class);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_login_country);
    initActionBar(R.string.title_activity_choose_country);

    // The derived fields must be filled in this order, because each one is computed from the ones
    // before it.
    countryList = getCountryCodeList();
    characterIndexList = getIndexCharacterList(countryList);
    counts = computeCharBucket(countryList, characterIndexList);

    initView();
  }

  protected void initView() {
    countryListView = (ListView) findViewById(R.id.login_country_listview);
    countryListAdapter = new CountryListAdapter(this, countryList);
    countryListView.setAdapter(countryListAdapter);
    countryListView.setOnItemClickListener(
        new AdapterView.OnItemClickListener() {
          {
            if (Boolean.FALSE) {
              System.out.println(Hack.class);
            }
          }

          @Override
          public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // 通知上一个界面,哪些国家码被选择了
            returnCountryCode(countryList.get(position)[2]);
          }
        });

    mIndexer = new MySectionIndexer(characterIndexList, counts);
    bladeView = (BladeView) findViewById(R.id.login_country_bladeview);
    bladeView.refreshBladeView(characterIndexList);

    bladeView.setOnItemClickListener(
        new BladeView.OnItemClickListener() {
          {
            if (Boolean.FALSE) {
              System.out.println(Hack.class);
            }
          }

          @Override
          public void onItemClick(String s) {
            if (s != null) {
              int index = characterIndexList.indexOf(s);
              int position = mIndexer.getPositionForSection(index);
              // A position of -1 means no section was found for the letter, and the list is left
              // where it is.
              if (position != -1) {
                countryListView.setSelection(position);
              }
            }
          }
        });
  }

  /**
   * Adds the first column of each row once, in order of first appearance, so the letters follow
   * the file's order.
   */
  private List<String> getIndexCharacterList(List<String[]> list) {
    List<String> charList = new ArrayList<String>();
    for (String[] countryCode : list) {
      String firstLetter = countryCode[0];
      if (!charList.contains(firstLetter)) {
        charList.add(firstLetter);
      }
    }
    return charList;
  }

  private int[] computeCharBucket(List<String[]> list, List<String> charList) {
    int[] counts = new int[charList.size()];
    for (int i = 0; i < list.size(); i++) {
      String alpha = list.get(i)[0];
      // Rows with an empty first column are not counted.
      if (TextUtils.isEmpty(alpha)) {
        continue;
      }
      // Every non-empty letter was added to charList from these same rows, so indexOf cannot
      // return -1 here.
      counts[charList.indexOf(alpha)]++;
    }
    return counts;
  }

  private void returnCountryCode(String countryCode) {
    // The Intent only carries the extra back: setResult hands a copy of it to the caller, and
    // finish closes the picker.
    Intent intent = new Intent(this, LoginActivity.class);
    intent.putExtra(COUNTRYCODE, countryCode);
    setResult(RESULTCODE, new Intent(intent));
    finish();
  }

  /** 从资源文件中读取所有的国家码 */
  private List<String[]> getCountryCodeList() {
    List<String[]> list = new ArrayList<String[]>();
    InputStream input = null;
    try {
      input = this.getAssets().open("CountryCode.txt");
      InputStreamReader inputStreamReader = new InputStreamReader(input);
      BufferedReader reader = new BufferedReader(inputStreamReader);
      String mimeTypeLine = null;
      while ((mimeTypeLine = reader.readLine()) != null) {
        // Lines are split on commas with no trimming, so every field keeps any spaces it has in
        // the file.
        String[] str = mimeTypeLine.split(",");
        list.add(str);
      }
      return list;
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      try {
        input.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    // Reached only after an IOException; any rows read before the failure are dropped.
    return null;
  }
}
