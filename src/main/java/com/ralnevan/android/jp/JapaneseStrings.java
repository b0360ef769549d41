/*
 * Builds a table of Japanese message texts keyed by message key and serves them through the
 * Localizer lookup hook. The constructor fills the table once, and lookup only reads it
 * afterwards. Almost every key maps to identical text, with a single entry storing a shorter text
 * than its key.
 */
package com.ralnevan.android.jp;

import com.ralnevan.android.utils.Localizer;

import java.util.HashMap;

public final class JapaneseStrings extends Localizer {
 /**
  * Each call returns a new instance; because the constructor is package-private, code outside this
  * package gets instances only through this factory.
  */
 public static JapaneseStrings create() {
  return new JapaneseStrings();
 }
 
 // Maps each message key to the text shown for it
 protected HashMap<String, String> table = new HashMap<String, String>();
 
 /**
  * The field initializer runs before this body, so the table already exists when register is
  * called. The key registered at 35 is registered again at 40 with the same text, which leaves the
  * table unchanged.
  */
 JapaneseStrings() {
  register("モバコイン", "モバコイン");
  register("コイン", "コイン");
  register("アイテム購入確認", "アイテム購入確認");
  // Key and text carry the same six positional placeholders with the same types (s, d, d, s, d,
  // s), so one argument list fits both when formatted.
  register("「%1$s」%2$d個を%3$d %4$sで購入します。\n現在の残高：%5$d %6$s", "「%1$s」%2$d個を%3$d %4$sで購入します。\n現在の残高：%5$d %6$s");
  register("購入", "購入");
  register("キャンセル", "キャンセル");
  register("が足りないため購入する事ができません", "が足りないため購入する事ができません");
  register("購入ページへ", "購入ページへ");
  register("閉じる", "閉じる");
  register("購入制限", "購入制限");
  register("購入制限のため購入する事ができません", "購入制限のため購入する事ができません");
  register("販売停止", "販売停止");
  register("現在このゲームではアイテム販売を停止しております", "現在このゲームではアイテム販売を停止しております");
  register("ログアウト", "ログアウト");
  register("ログアウトします。よろしいですか？", "ログアウトします。よろしいですか？");
  register("OK", "OK");
  register("この機能を利用するにはモバゲーアプリが必要です。モバゲーアプリをダウンロードしますか？", "この機能を利用するにはモバゲーアプリが必要です。モバゲーアプリをダウンロードしますか？");
  register("モバゲーアプリを起動します。よろしいですか？", "モバゲーアプリを起動します。よろしいですか？");
  register("モバゲーアプリでプロフィールページを開きます。", "モバゲーアプリでプロフィールページを開きます。");
  register("この機能はSandbox上では確認できません。", "この機能はSandbox上では確認できません。");
  register("モバゲーアプリをダウンロードしますか？", "モバゲーアプリをダウンロードしますか？");
  register("モバゲーアプリを開きます。", "モバゲーアプリを開きます。");
  register("プロフィールページを開くにはモバゲーアプリが必要です。モバゲーアプリをダウンロードしますか？", "プロフィールページを開くにはモバゲーアプリが必要です。モバゲーアプリをダウンロードしますか？");
  register("モバゲーアプリでプロフィールページを開きます。", "モバゲーアプリでプロフィールページを開きます。");
  register("この端末ではIn App Billing決済を利用できません。管理者にお問い合わせください。", "この端末ではIn App Billing決済を利用できません。管理者にお問い合わせください。");
  register("購入できませんでした。\n\nしばらくしてから\n再度購入ボタンを押して下さい。", "購入できませんでした。\n\nしばらくしてから\n再度購入ボタンを押して下さい。");
  register("読み込み中\nしばらくお待ちください", "読み込み中\nしばらくお待ちください");
  register("サーバー接続エラー", "サーバー接続エラー");
  register("インターネット接続を確認してください。インターネット接続が有効な場合、時間をおいてからお試しください。", "インターネット接続を確認してください。インターネット接続が有効な場合、時間をおいてからお試しください。");
  register("送信確認", "送信確認");
  register("処理が完了していない注文データがあります。いますぐデータを送信し、注文処理を完了させますか？", "処理が完了していない注文データがあります。いますぐデータを送信し、注文処理を完了させますか？");
  register("送信", "送信");
  register("購入データを\n送信中です...", "購入データを\n送信中です...");
  register("購入データを送信中です...", "購入データを送信中です...");
  register("購入データが送信\nできませんでした。\n\n再送するため、\nネットワーク接続を確認して\n再度購入ボタンを押して下さい。", "購入データが送信\nできませんでした。\n\n再送するため、\nネットワーク接続を確認して\n再度購入ボタンを押して下さい。");
  register("ネットワークエラー", "ネットワークエラー");
  register("購入データが送信\nできませんでした。\n\nネットワーク接続を確認して\n再試行してください。", "購入データが送信\nできませんでした。\n\nネットワーク接続を確認して\n再試行してください。");
  register("再試行", "再試行");
  register("購入情報が正しくないか、\n既に購入済みです。\n(", "購入情報が正しくないか、\n既に購入済みです。\n(");
  register(")", ")");
  register("購入エラー", "購入エラー");
  register("Error.", "Error.");
  register("loading...", "loading...");
  register("インターネット接続を確認してください。有効な場合、時間をおいてからお試し下さい。", "インターネット接続を確認してください。有効な場合、時間をおいてからお試し下さい。");
  register("購入準備中です", "購入準備中です");
  register("システムエラー", "システムエラー");
  register("商品情報が見つかりません。管理者にお問い合わせください。", "商品情報が見つかりません。管理者にお問い合わせください。");
  register("iTunes Storeに接続できません。ネットワーク接続を確認してください。", "iTunes Storeに接続できません。ネットワーク接続を確認してください。");
  register("%sウォンを決済しますか?", "%sウォンを決済しますか?");
  register("コイン購入", "コイン購入");
  register("いいえ", "いいえ");
  register("モバコインの購入が完了しました。", "モバコインの購入が完了しました。");
  // Here the stored text drops the key's second line, so looking up this longer key yields the
  // same one-line message that is stored under the key at 68.
  register("モバコインの購入が完了しました。\nモバコイン残高はモバゲー通帳で確認できます。", "モバコインの購入が完了しました。");
 }
 
 /**
  * HashMap.put replaces any earlier text for an equal key, so the last registration wins.
  */
 private void register(String key, String text) {table.put(key, text);}
 
 /**
  * Returns null for a key that was never registered, because HashMap.get gives null for an absent
  * key.
  */
 @Override protected final String lookup(String key) {return table.get(key);}
}
