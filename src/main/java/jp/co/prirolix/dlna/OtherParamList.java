/*
 * Holds fourth-field parameters as an ordered list of key/value pairs, parsed from ";"-separated
 * "key=value" text and written back in the same form. get and set find keys by case-sensitive
 * prefix. set either overwrites the first match in place or appends a new pair; after an append it
 * calls renewOtherParam on the FourthField attached through setFourthField, if one is attached.
 * The Parcelable form is just the toString text, which the private Parcel constructor parses
 * again.
 */
package jp.co.prirolix.dlna;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * 4thフィールド文字列.<br>
 *
 */
public class OtherParamList implements Parcelable {
    private List<OtherParam> m_list = null;            //値リスト
    /**
     * Null unless setFourthField has been called; only the append path of set uses it.
     */
    private FourthField m_fourthField = null;        //項目

    /*
     * DLNA上　一区切り文字
     */
    private static final String OTHER_PARAM_DELIMITER = ";";

    /*
     * DLNA上　キーと値を分けるパート文字
     */
    private static final String OTHER_PARAM_EQUAL = "=";

    /**
     * コンストラクタ.<br>
     */
    public OtherParamList() {
        m_list = new ArrayList<OtherParamList.OtherParam>();
        m_fourthField = null;
    }

    /**
     * コンストラクタ.<br>
     *
     * @param data 文字列
     */
    public OtherParamList(String data) {
        // Null is rejected here, while the Parcel constructor accepts a null string and produces
        // an empty list.
        if (data == null) {
            throw new IllegalArgumentException();
        }
        parse(data);
        m_fourthField = null;
    }

    /**
     * コンストラクタ.<br>
     *
     * @param in 入力データ
     */
    private OtherParamList(Parcel in) {
        // May read null, which writeToParcel writes for an empty list; parse then leaves the list
        // empty.
        String datum = in.readString();
        parse(datum);
    }

    /**
     * 文字列結合.<br>
     *
     * @param base : ベースとなる文字列
     * @param add  : 追加文字
     * @return 結合文字列
     */
    private String addString(String base, String add) {
        String ret;

        ret = null;
        if (base == null) {
            ret = add;
        } else {
            // Joins with the same ";" separator that parse splits on.
            ret = base + ";" + add;
        }

        return (ret);
    }

    /*
     * データ解析.<br>
     * 解析し、必要な形式にわける<br>
     */
    private void parse(String data) {
        String[] dataarray;
        String[] oneStrs;
        String strOne;
        int i;

        m_list = new ArrayList<OtherParamList.OtherParam>();

        //文字列が存在すれば解析
        if (data != null) {
            // The -1 limit keeps empty pieces, which the length check below then skips. For
            // "a=1;;b=2=3;c" the pairs are a/1 and b/2: the empty piece and "c" have no '=', and
            // text after a second '=' is dropped. "a=" gives key a with value "".
            dataarray = data.split(OTHER_PARAM_DELIMITER, -1);
            for (i = 0; i < dataarray.length; i++) {
                strOne = dataarray[i];
                oneStrs = strOne.split(OTHER_PARAM_EQUAL, -1);

                if ((oneStrs == null) || (oneStrs.length < 2)) {
                    continue;
                } else {
                    // エラーが発生したら例外で引く
                    m_list.add(new OtherParam(oneStrs[0], oneStrs[1]));
                }
            }
        }
    }

    @Override
    public int describeContents() {
        return (0);
    }

    /**
     * 値取得.<br>
     *
     * @param key 設定対象キー
     * @return 値文字列
     */
    public String get(String key) {
        int i;
        int max;
        String ret;
        String target;

        ret = null;
        max = m_list.size();
        for (i = 0; i < max; i++) {
            target = m_list.get(i).getKey();
            // Matches when the stored key starts with the given key, case-sensitively: a stored
            // "abc" is found by get("ab"), but a stored "ab" is not found by get("abc"). The first
            // match in list order wins, and key must not be null.
            if (target.regionMatches(0, key, 0, key.length())) {
                ret = m_list.get(i).getValue();
                break;
            }
        }
        return (ret);
    }

    /**
     * 空判定.<br>
     *
     * @return 判定
     */
    public boolean isEmpty() {
        return (m_list.isEmpty());
    }

    /**
     * 値設定.<br>
     * すでにある場合は上書き、ない場合は追加となる<br>
     *
     * @param key 設定対象キー
     * @param val 値
     */
    public void set(String key, String val) {
        int i;
        int max;
        String target;

        max = m_list.size();
        for (i = 0; i < max; i++) {
            target = m_list.get(i).getKey();
            // Uses the same prefix rule as get, so set("ab", v) overwrites a stored "abc" instead
            // of adding "ab".
            if (target.regionMatches(0, key, 0, key.length())) {
                m_list.get(i).setValue(val);
                return;
            }
        }
        // ループ抜けてフラグ立たなかったら追加
        m_list.add(new OtherParam(key, val));
        // Reached only after a new pair is appended; overwriting an existing value does not call
        // renewOtherParam.
        if (m_fourthField != null) {
            m_fourthField.renewOtherParam();
        }
    }

    /**
     * フィールドの設定.<br>
     *
     * @param list FourthField
     */
    void setFourthField(FourthField list) {
        m_fourthField = list;
    }

    /**
     * 要素の個数取得.<br>
     *
     * @return 個数
     */
    public int size() {
        return (m_list.size());
    }

    /**
     * 文字変換.<br>
     * 文字列生成<br>
     *
     * @return 文字列
     */
    @Override
    public String toString() {
        String ret;
        int i;
        int max;

        // Gives null, not "", for an empty list; otherwise the pairs are joined as "k1=v1;k2=v2".
        ret = null;
        max = m_list.size();
        for (i = 0; i < max; i++) {
            ret = addString(ret, m_list.get(i).toString());
        }

        return (ret);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Writes the joined text, possibly null, which the Parcel constructor parses back; the
        // FourthField link is not written.
        out.writeString(toString());
    }

    /**
     * リスト管理内部クラス.<br>
     * キーと値の組を保持する<br>
     */
    private class OtherParam {
        String m_key = null;
        String m_value = null;

        /**
         * コンストラクタ.<br>
         *
         * @param key 設定対象キー
         * @param val 値
         */
        public OtherParam(String key, String val) {
            // Both parts must be non-null when a pair is created.
            if ((key == null) || (val == null)) {
                throw new IllegalArgumentException();
            }
            m_key = key;
            m_value = val;
        }

        /**
         * キー取得.<br>
         *
         * @return key
         */
        public String getKey() {
            return (m_key);
        }

        /**
         * 値取得.<br>
         *
         * @return 値
         */
        public String getValue() {
            return (m_value);
        }

        /**
         * 値設定.<br>
         *
         * @param value 値
         */
        public void setValue(String value) {
            m_value = value;
        }

        /**
         * 文字変換.<br>
         *
         * @return 変換後文字列
         */
        @Override
        public String toString() {
            String ret;

            ret = null;
            // キーと値が両方ある場合のみ文字列化する
            if ((m_key != null) && (m_value != null)) {
                ret = m_key + OTHER_PARAM_EQUAL + m_value;
            }

            return (ret);
        }
    }

    /**
     * Rebuilds instances through the private Parcel constructor, which reparses the written text.
     */
    public static final Parcelable.Creator<OtherParamList> CREATOR
            = new Parcelable.Creator<OtherParamList>() {
        @Override
        public OtherParamList createFromParcel(Parcel in) {
            return (new OtherParamList(in));
        }

        @Override
        public OtherParamList[] newArray(int size) {
            return (new OtherParamList[size]);
        }
    };
}
