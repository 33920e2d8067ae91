/*
 * Holds the ordered name/value parameters of a MIME type, parsed from text such as "; charset=\"a
 * b\"; level=1" and written back as ";name=value" pieces. The parser walks the string with one
 * index and uses helpers to skip whitespace, the '=' separator and quoted values. unescape turns a
 * quoted body into its plain value. toString reverses this, quoting only the values that need it.
 * get, set and remove match names case-insensitively and act on the first matching entry;
 * duplicates read by parse are all kept, in order.
 */
package jp.co.prirolix.dlna;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import jp.co.prirolix.util.Logger;

/**
 * パラメータリストクラス.<br>
 */
public class MimeTypeParameterList {
    private static final String TAG = "MimeTypeParam";                     // タグ
    /**
     * Same special set as the type parser. On output, a value containing any of these, a space or
     * a non-printable character must be quoted.
     */
    private static final String TSPECIALS = "()<>@,;:/[]?=\\\"";       // special文字

    /**
     * Entries keep insertion order, which both toString and getNames follow.
     */
    private final List<MimeTypeParameter> mParamList;    // リスト

    /**
     * コンストラクタ.<br>
     */
    public MimeTypeParameterList() {
        mParamList = new ArrayList<MimeTypeParameter>();
    }

    /**
     * コンストラクタ.<br>
     *
     * @param paramList 内部要素
     */
    public MimeTypeParameterList(String paramList) throws MimeTypeParseException {
        // After leading whitespace the text must begin with ';'; otherwise parse stops at once and
        // the list stays empty.
        if (paramList == null) {
            throw new IllegalArgumentException("paramList == null");
        }
        mParamList = new ArrayList<MimeTypeParameter>();
        parse(paramList);
    }

    /**
     * 必要な場合のみエスケープしてクオートする.<br>
     *
     * @param value 値
     * @return 変換後の値
     */
    private static String escapeAndQuote(String value) {
        // A value is quoted when it is empty or has any non-token character. a b becomes "a b", an
        // empty value becomes a bare pair of quotes, and each backslash or double quote inside
        // gets a backslash before it. Plain tokens such as utf-8 are returned unchanged.
        if ((value.length() == 0) || needsEscape(value)) {
            StringBuffer sb = new StringBuffer();
            sb.append('\"');

            for (int i = 0; i < value.length(); i++) {
                char c = value.charAt(i);

                // 特定文字の変換
                if ((c == '\\') || (c == '\"')) {
                    sb.append('\\');
                }
                sb.append(c);
            }
            // 全体をクオートする
            sb.append('\"');

            value = sb.toString();
        }

        return (value);
    }

    /**
     * ターゲット文字の判定.<br>
     *
     * @param ch 対象文字
     * @return True:そのまま利用してよい False:変換などを行う
     */
    private static boolean isTokenChar(char ch) {
        // tspclを見て対象外文字でなければTrueを返すだけ
        return ((ch > 32) && (ch < 127) && (TSPECIALS.indexOf(ch) < 0));
    }

    /**
     * エスケープが必要かを判定.<br>
     *
     * @param token 対象文字列
     * @return True:必要 False:不要
     */
    private static boolean needsEscape(String token) {
        // Stops at the first non-token character. An empty string gives false, which is why
        // escapeAndQuote tests the length separately.
        boolean ret = false;
        int i;
        int sz;

        sz = token.length();

        // 1文字毎に変換対象があるかをチェックする
        for (i = 0; i < sz; i++) {
            if (!isTokenChar(token.charAt(i))) {
                ret = true;
                break;
            }
        }

        return (ret);
    }

    /**
     * パラメータリスト解析.<br>
     *
     * @param rawData パラメータ文字列
     * @throws MimeTypeParseException 解析エラー
     */
    private void parse(String rawData) throws MimeTypeParseException {
        int i;      // カウンタ
        int sz;     // size
        int j;      // カウンタ
        int c;      // 文字

        Logger.log(TAG, "rawdata: " + rawData);

        // Null or empty input yields an empty list rather than an error.
        if ((rawData == null) || (rawData.length() == 0)) {
            return;
        }

        sz = rawData.length();

        // 空白文字をチェック
        i = skipWhiteSpace(rawData, 0);

        // Each pass reads one ";name=value" entry. The loop ends at the first character after an
        // entry that is not ';', and any text from there on is ignored without an error.
        while ((i < sz) && (rawData.charAt(i) == ';')) {
            String value;
            String name;

            i++;

            i = skipWhiteSpace(rawData, i);

            // A trailing ";" or "; " ends parsing, keeping the entries already read.
            if (i >= sz) {
                // ;で終わる場合はここで終了
                return;
            }

            j = i;

            // 文字が設定内文字かを判定
            while ((j < sz) && (isTokenChar(rawData.charAt(j)))) {
                j++;
            }
            name = rawData.substring(i, j);             // 名前作成
            Logger.log(TAG, "name:" + name);
            i = j;

            // '='を飛ばす関数をコール(存在チェック)
            j = skipDelimEqual(rawData, i);

            c = rawData.charAt(j);
            i = j;

            // クオートがある場合の処理
            if (c == '\"') {
                // j steps past the opening quote, and skipEscapedVal returns the index of the
                // closing quote. The body between them is unescaped, and i then moves past the
                // closing quote; for a="x\"y" the stored value is x"y.
                j++;

                // 閉じクオートをチェック
                i = skipEscapedVal(rawData, j);
                value = unescape(rawData.substring(j, i));
                i++;
            }
            // クオートがない場合の処理
            else if (isTokenChar((char) c)) {
                // 文字が設定内文字かを判定
                j = i;
                while ((j < sz) && (isTokenChar(rawData.charAt(j)))) {
                    j++;
                }
                value = rawData.substring(i, j);    // 設定値作成
                i = j;
            } else {
                // A value that starts with a special character other than a double quote, such as
                // ';' or ',', is rejected here.
                throw new MimeTypeParseException("invalid character. index: " + i);
            }

            Logger.log(TAG, "value:" + value);

            // No check is made for an existing name, so repeated names are all kept and get
            // returns the first.
            MimeTypeParameter param = new MimeTypeParameter(name, value);
            mParamList.add(param);

            // 空白文字をチェック
            i = skipWhiteSpace(rawData, i);
        }
    }

    /**
     * 空白と'='を飛ばして値の先頭indexを返す.<br>
     *
     * @param data  パラメータ
     * @param index インデックス
     * @return '='の後の値の先頭index
     * @throws MimeTypeParseException
     */
    private static int skipDelimEqual(String data, int index) throws MimeTypeParseException {
        int ret;
        int sz;

        // Whitespace is allowed on both sides of '=', so "a = 1" parses like "a=1"; the returned
        // index points at the first character of the value.
        ret = index;
        sz = data.length();

        // 空白文字をチェック
        ret = skipWhiteSpace(data, ret);

        // イコールの存在をチェック
        if ((sz <= ret) || (data.charAt(ret) != '=')) {
            throw new MimeTypeParseException("separator '=' is not found.");
        }

        ret++;
        ret = skipWhiteSpace(data, ret);

        // イコール追加文字チェック
        if (sz <= ret) {
            throw new MimeTypeParseException("value is not found.");
        }

        return (ret);
    }

    /**
     * 変換された値を読み飛ばす.<br>
     *
     * @param data  パラメータ
     * @param index 現在のインデックス(読み出し位置)
     * @return インデックス
     * @throws MimeTypeParseException 解析エラー
     */
    private int skipEscapedVal(String data, int index) throws MimeTypeParseException {
        int ret;
        int sz;
        char ch;
        boolean rc = false;

        ret = index;
        sz = data.length();

        // クオート範囲無いをチェック
        if (sz <= ret) {
            throw new MimeTypeParseException("unterminated quoted value.");
        }

        // 文字毎に判定するのみ
        while (ret < sz) {
            ch = data.charAt(ret);
            if (ch == '\"') {
                rc = true;
                break;
            } else if (ch == '\\') {
                ret++;
            }
            ret++;
        }

        // Reaching the end without a closing quote throws, so any returned index holds a double
        // quote.
        if (false == rc) {
            throw new MimeTypeParseException("unterminated quoted value.");
        }

        return (ret);
    }

    /**
     * スペースを読み飛ばす.<br>
     *
     * @param data  パラメータ
     * @param index 現在のインデックス(読み出し位置)
     * @return インデックス
     */
    private static int skipWhiteSpace(String data, int index) {
        int ret;
        int sz;

        ret = index;
        sz = data.length();

        // 空白文字の間はインデックスを進める
        while (ret < sz) {
            // Character.isWhitespace also skips tabs and line breaks; when only whitespace
            // remains, data.length() is returned.
            if (!Character.isWhitespace(data.charAt(ret))) {
                break;
            }
            ret++;
        }

        return (ret);
    }

    /**
     * 文字を変換する.<br>
     *
     * @param data 対象データ
     * @return 変換後データ
     */
    private static String unescape(String data) {
        int sz;
        StringBuffer buffer;
        int i;
        boolean escape = false;
        char ch;    // 比較対象文字

        sz = data.length();
        buffer = new StringBuffer();
        buffer.ensureCapacity(sz);

        // Buffer作成後文字毎に判定
        for (i = 0; i < sz; i++) {
            ch = data.charAt(i);
            // A backslash is dropped and the next character is kept literally, so a doubled
            // backslash yields one backslash and a backslash before a quote yields the quote; a
            // lone trailing backslash is dropped.
            if (ch == '\\') {
                if (escape) {
                    buffer.append(ch);      // 文字を詰める
                    escape = false;         // 変換終了
                } else {
                    // 変換がOFFのときにONにする
                    escape = true;
                }
            } else {
                //そのまま文字を詰める
                buffer.append(ch);
                escape = false;             // 変換終了
            }
        }

        return (buffer.toString());
    }

    /**
     * パラメータの取得.<br>
     *
     * @param name キー名
     * @return 取得データ
     */
    public String get(String name) {
        // 比較対象が存在するかチェック
        if (name == null) {
            throw new IllegalArgumentException("name == null");
        } else {
            // Case-insensitive match on the first entry; null when no entry has the name.
            for (MimeTypeParameter mpt : mParamList) {
                // 名称を比較
                if (name.equalsIgnoreCase(mpt.getName())) {
                    return (mpt.getValue());
                }
            }
        }
        return (null);
    }

    /**
     * パラメータキーの取得.<br>
     *
     * @return Enumration
     */
    public Enumeration<String> getNames() {
        // リストにして返す
        List<String> list = new ArrayList<String>();
        // The enumeration runs over a copied list, so later changes to the parameters do not
        // affect it; a repeated name appears as often as it is stored.
        for (MimeTypeParameter mpt : mParamList) {
            list.add(mpt.getName());
        }
        return (Collections.enumeration(list));
    }

    /**
     * リストの存在チェック.<br>
     *
     * @return True:空 False:要素あり
     */
    public boolean isEmpty() {
        return (mParamList.isEmpty());
    }

    /**
     * パラメータを削除.<br>
     *
     * @param name パラメータ名
     */
    public void remove(String name) {
        for (MimeTypeParameter mpt : mParamList) {
            // 名称を比較
            if (name.equalsIgnoreCase(mpt.getName())) {
                // Only the first match is removed. The break also leaves the for-each loop right
                // after the list changes, before its iterator is used again, which could otherwise
                // throw ConcurrentModificationException.
                mParamList.remove(mpt);
                break;
            }
        }
    }

    /**
     * パラメータを設定.<br>
     *
     * @param name  パラメータ名
     * @param value 値
     */
    public void set(String name, String value) {
        // 入力データのNULLチェック
        if ((name == null) || (value == null)) {
            throw new IllegalArgumentException("name or value == null");
        } else {
            // An entry of the same name (the first, which get reads) is replaced in place;
            // otherwise the parameter is appended.
            MimeTypeParameter mpt = new MimeTypeParameter(name, value);
            for (int i = 0; i < mParamList.size(); i++) {
                if (name.equalsIgnoreCase(mParamList.get(i).getName())) {
                    mParamList.set(i, mpt);
                    return;
                }
            }
            mParamList.add(mpt);
        }
    }

    /**
     * パラメータ個数を返す.<br>
     *
     * @return パラメータ個数
     */
    public int size() {
        return (mParamList.size());
    }

    /**
     * 文字列変換.<br>
     *
     * @return String
     */
    @Override
    public String toString() {
        String name;
        StringBuffer ret;

        ret = new StringBuffer();
        // The guess of 16 characters per entry only avoids early regrowth; an empty list returns
        // "".
        ret.ensureCapacity(mParamList.size() * 16);

        // Each entry is written as ";name=value" with no spaces, the form parse reads. Values pass
        // through escapeAndQuote, while names are written as stored.
        for (MimeTypeParameter mpt : mParamList) {
            name = mpt.getName();
            ret.append(";");
            ret.append(name);
            ret.append('=');
            ret.append(escapeAndQuote(mpt.getValue()));
        }

        return (ret.toString());
    }

    /**
     * パラメータ保持クラス.<br>
     * ArrayListの管理を行いやすいようにするための仕組み<br>
     * このクラスをリストに登録していく<br>
     */
    private static class MimeTypeParameter {
        /**
         * Immutable pair, so set replaces the whole entry object instead of changing its value.
         */
        private final String name;      // 名称
        private final String value;     // 値

        /**
         * コンストラクタ.<br>
         *
         * @param name  名称
         * @param value 値
         */
        MimeTypeParameter(String name, String value) {
            this.name = name;
            this.value = value;
        }

        /**
         * 名称の取得.<br>
         *
         * @return 名前
         */
        String getName() {
            return name;
        }

        /**
         * 値の取得.<br>
         *
         * @return 値
         */
        String getValue() {
            return value;
        }
    }
}
