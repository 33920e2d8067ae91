/*
 * Parses a MIME type string such as "audio/mpeg;charset=x" into a primary type, a sub type and a
 * parameter list, and compares types with a wildcard on the sub type. Parsing splits the text at
 * the first slash and the first semicolon. Each part is checked through the setters' token test,
 * and the parameter text is handed to MimeTypeParameterList. toString rebuilds the text from the
 * stored parts, and the Externalizable methods write and reread exactly that string, so
 * deserialization goes through the same parse path. Parameters play no part in match.
 */
package jp.co.prirolix.dlna;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import jp.co.prirolix.util.Logger;

/**
 * MIME Typeクラス.<br>
 * A型同士のマッチングに利用するため,MIME Typeの比較クラスになる.<br>
 * 類似JDK標準クラス... javax.activation.MimeType<br>
 */
public class MimeType implements Externalizable {
    private static final String TAG = "MimeType";                     // タグ
    /**
     * Characters that may not appear in a type token; isTokenChar also rejects control characters,
     * space and anything above code 126.
     */
    private static final String TSPECIALS = "()<>@,;:/[]?=\\\"";        // tspecialトークン種類

    private static final String DEFAULT_PRIMARY_TYPE = "application";    // 規定Primary型
    private static final String DEFAULT_SUB_TYPE = "*"; // 規定Sub型

    private String mPrimaryType;     // Primary型
    private String mSubType;         // Sub型
    /**
     * Never null after any constructor or parse; getParameters hands out this same object, so
     * edits made through it change this type.
     */
    private MimeTypeParameterList mParamList;       // パラメータ

    /**
     * コンストラクタ
     */
    public MimeType() {
        mPrimaryType = DEFAULT_PRIMARY_TYPE;
        mSubType = DEFAULT_SUB_TYPE;
        mParamList = new MimeTypeParameterList();
    }

    /**
     * コンストラクタ
     *
     * @param rawData 正規化されたMIME-Type
     * @throws MimeTypeParseException
     */
    public MimeType(String rawData) throws MimeTypeParseException {
        if (rawData == null) {
            throw new IllegalArgumentException("rawdata == null");
        } else {
            parse(rawData);
        }
    }

    /**
     * コンストラクタ
     *
     * @param primary Primary型
     * @param sub     Sub型
     * @throws MimeTypeParseException
     */
    public MimeType(String primary, String sub) throws MimeTypeParseException {
        if ((primary == null) || (sub == null)) {
            throw new IllegalArgumentException("primaryType or subType == null ");
        } else {
            // Each setter trims and checks its part, so " audio " is stored as "audio". An empty
            // part, or one containing a special character, throws MimeTypeParseException.
            setPrimaryType(primary);
            setSubType(sub);
            mParamList = new MimeTypeParameterList();
        }
    }

    /**
     * トークンの種類を判定.<br>
     *
     * @param ch 文字
     * @return True:トークン文字 False:それ以外
     */
    private boolean isTokenChar(char ch) {
        // トークンの種類を判定.幾つかのconst文字以外をトークンと判定する
        return ((ch > 32) && (ch < 127) && (TSPECIALS.indexOf(ch) < 0));
    }

    /**
     * トークンの種類に片寄りがないか判定.<br>
     * 共通部分なのでメソッドにしてしまう.該当文字以外を含んでいないかを判定する<br>
     *
     * @param token 対象文字列
     * @return True:問題なし False:問題あり
     */
    private boolean isLegalToken(String token) {
        int sz;
        boolean ret = false;        // エラーに初期化しておく

        sz = token.length();
        // An empty string stays false, so "audio/" fails as an invalid sub type instead of storing
        // an empty part.
        if (sz > 0) {
            // 該当文字以外が含まれていないかをチェック
            for (int i = 0; i < sz; i++) {
                if (!isTokenChar(token.charAt(i))) {
                    return (ret);     // Falseを返す
                }
            }

            ret = true;             // ここまでくればOK
        }

        return (ret);
    }

    /**
     * Mime型の解析処理.<br>
     * Mime型を細分かするようまで解析する.<br>
     *
     * @param rawData 正規化されたMime型
     * @throws MimeTypeParseException
     */
    private void parse(String rawData) throws MimeTypeParseException {
        int slashIndex;
        int semiColonIndex;
        int lastIndex;
        boolean have_params;

        Logger.log(TAG, "rawdata: " + rawData);

        // "/"をチェック
        slashIndex = rawData.indexOf('/');
        if (slashIndex < 0) {
            throw new MimeTypeParseException("Unable to find a sub type.");
        }

        // The primary type is stored before the sub type and parameters are checked, so if a later
        // step throws, this part has already been replaced.
        setPrimaryType(rawData.substring(0, slashIndex));       // Primary型設定

        // ";"があるかどうかチェック
        semiColonIndex = rawData.indexOf(';');
        if (semiColonIndex < 0) {
            // ゼロならなし
            have_params = false;
        } else {
            have_params = true;
        }

        // Sub型表現
        if (have_params) {
            lastIndex = semiColonIndex;
        } else {
            lastIndex = rawData.length();
        }

        // Sub型設定
        setSubType(rawData.substring(slashIndex + 1, lastIndex));

        // パラメータリスト作成
        if (have_params) {
            // The substring keeps the leading ';' because the parameter parser only reads entries
            // that start with one.
            mParamList = new MimeTypeParameterList(rawData.substring(semiColonIndex));
        } else {
            mParamList = new MimeTypeParameterList();
        }
    }

    /**
     * Base-Typeの取得.<br>
     * このクラスのBase-typeを返す<br>
     *
     * @return Base-Type
     */
    public String getBaseType() {
        // Built from the stored parts without parameters, e.g. "audio/mpeg".
        return (mPrimaryType + "/" + mSubType);
    }

    /**
     * パラメータの取得.<br>
     *
     * @param name 名前
     * @return パラメータ
     */
    public String getParameter(String name) {
        // Lookup by name is case-insensitive and gives null when no parameter has that name.
        return (mParamList.get(name));
    }

    /**
     * パラメータリストの取得.<br>
     *
     * @return パラメータリスト
     */
    public MimeTypeParameterList getParameters() {
        return mParamList;
    }

    /**
     * Primary型の取得.<br>
     *
     * @return Primary型
     */
    public String getPrimaryType() {
        return mPrimaryType;
    }

    /**
     * Sub型の取得.<br>
     *
     * @return Sub型
     */
    public String getSubType() {
        return mSubType;
    }

    /**
     * 対象型とマッチするかを判定する.<br>
     *
     * @param type 対象型
     * @return True:マッチする False:マッチしない
     * @throws MimeTypeParseException 解析エラー
     */
    public boolean match(String type) throws MimeTypeParseException {
        // The argument is fully parsed first, so a string without '/' throws
        // MimeTypeParseException rather than returning false.
        return (match(new MimeType(type)));
    }

    /**
     * 対象型とマッチするかを判定する.<br>
     * 対象MimeType型とこのクラスの型を比較<br>
     * Sub型の"*"はワイルドカードでマッチさせることになる<br>
     *
     * @param type 対象型
     * @return マッチする:True しない:False
     */
    public boolean match(MimeType type) {
        boolean matchPri;
        boolean matchSub = false;
        boolean ret = true;

        if (type == null) {
            throw new IllegalArgumentException("mimeType == null");
        } else {
            matchPri = mPrimaryType.equalsIgnoreCase(type.getPrimaryType());       // Primary型チェック

            // ワイルドカード発生時はそれでOK
            if ((mSubType.equalsIgnoreCase("*")) || (type.getSubType().equalsIgnoreCase("*"))) {
                matchSub = true;
            } else {
                matchSub = mSubType.equalsIgnoreCase(type.getSubType());
            }

            // 最終結果(2型一致)
            ret = matchPri && matchSub;
        }

        return (ret);
    }

    /**
     * デシリアライズの対応.<br>
     *
     * @param in
     * @throws IOException
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException {
        // Reads back the string written by writeExternal and reparses it, replacing all three
        // fields; a parse failure is rethrown as IOException carrying the parse exception's text.
        String str = in.readUTF();
        try {
            parse(str);
        } catch (MimeTypeParseException e) {
            // ここで引かれてもな.。。どうしようもないが。。。一応
            throw new IOException(e.toString());
        }
    }

    /**
     * パラメータの削除.<br>
     *
     * @param name パラメータ名
     */
    public void removeParameter(String name) {
        mParamList.remove(name);
    }

    /**
     * パラメータの設定.<br>
     *
     * @param name  キー名
     * @param value 値
     */
    public void setParameter(String name, String value) {
        mParamList.set(name, value);
    }

    /**
     * Primary型の設定.<br>
     *
     * @param primaryType Primary型
     * @throws MimeTypeParseException 型エラー
     */
    public void setPrimaryType(String primaryType) throws MimeTypeParseException {
        if (primaryType == null) {
            throw new IllegalArgumentException("primaryType == null");
        } else {
            String primUp = primaryType.trim();
            if (isLegalToken(primUp)) {
                mPrimaryType = primUp;
            } else {
                throw new MimeTypeParseException("primaryType has invalid token.");
            }
        }
    }

    /**
     * Sub型の設定.<br>
     *
     * @param subType Sub型
     * @throws MimeTypeParseException 型エラー
     */
    public void setSubType(String subType) throws MimeTypeParseException {
        if (subType == null) {
            throw new IllegalArgumentException("subType == null");
        } else {
            String subUp = subType.trim();
            if (isLegalToken(subUp)) {
                mSubType = subUp;
            } else {
                throw new MimeTypeParseException("subType has invalid token.");
            }
        }
    }

    /**
     * 文字列変換.<br>
     * クラスの型を文字列にして返す<br>
     *
     * @return 文字列
     */
    @Override
    public String toString() {
        // Parameters are appended as ";name=value" pieces with no spaces, and values are quoted
        // only when they need it.
        return (getBaseType() + mParamList.toString());
    }

    /**
     * シリアライズ処理.<br>
     * 内部でtoStringし、必要な情報を全て文字列にしてしまう<br>
     *
     * @param out
     * @throws IOException
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // The whole state travels as one UTF string, which readExternal parses again.
        out.writeUTF(toString());
        out.flush();
    }
}
