package com.telvevel.accountbook;

import java.text.DecimalFormat;
import java.util.regex.Pattern;

public class Constant {

	// 金额格式, e.g. 1234.5 → "1,234.50"
	public static DecimalFormat df = new DecimalFormat("###,###,##0.00");

	/** A typed amount as shown, "￥" and df; text that is no number, such as a lone ".", shows "￥0.00". */
	public static String amountText(String amount) {
		try {
			return "￥" + df.format(Double.parseDouble(amount));
		} catch (NumberFormatException e) {
			return "￥0.00";
		}
	}

	/**
	 * Each row is {value stored in account_type, label, default pay_day}.
	 */
	public static String[][] accountTypes = {
			{"cash", "现金", "0"},
			{"credit_card", "信用卡", "10"},
			{"saving", "储蓄", "0"},
			{"online", "网上支付", "0"},
			{"shopping", "储值/购物卡", "0"}};

	/**
	 * 支出类别 {code, name}: the top categories, then every subcategory of
	 * assets/category.properties, so one map names both category and subcategory.
	 */
	public static String[][] payCategorys = {
			{"8", "衣容"}, {"9", "食品"}, {"10", "居家"}, {"11", "交通"}, {"12", "杂项"}, {"13", "子女"}, {"90", "购物"},
			{"14", "衣服裤子"}, {"15", "鞋帽包包"}, {"16", "化妆饰品"}, {"17", "美容美发"},
			{"20", "菜钱水果"}, {"21", "外食支出"}, {"22", "零食饮料"}, {"23", "烟酒茶叶"},
			{"24", "房租房贷"}, {"25", "水电燃气"}, {"26", "物业管理"}, {"27", "日常用品"}, {"28", "通讯网络"},
			{"30", "公交地铁"}, {"31", "打车租车"}, {"32", "加油停车"}, {"33", "车费集成"}, {"34", "长途旅行"},
			{"40", "医疗保健"}, {"41", "人情往来"}, {"42", "休闲娱乐"}, {"43", "学习进修"}, {"44", "其他杂项"},
			{"50", "学费教育"}, {"51", "玩具文具"}, {"52", "子女衣物"}, {"53", "子女零用"},
			{"91", "数码电器"}, {"92", "家具家电"}, {"93", "网上购物"}, {"94", "礼品礼物"}};

	// 收入类别 {code, name}
	public static String[][] incomeCategorys = {{"1", "薪资"}, {"2", "加班费"},
			{"3", "佣金奖金"}, {"4", "经营业务"}, {"5", "稿费演讲"}, {"102", "福利补贴"},
			{"103", "投资所得"}, {"8", "报销款"}, {"7", "补记"},
			{"6", "其他"}};

	private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

	public static boolean checkEmail(String email) {
		return email != null && EMAIL.matcher(email).matches();
	}

	/**
	 * Turns full-width letters, digits and punctuation (【】 included) into their half-width forms
	 * and trims, so a product name wraps evenly.
	 */
	public static String StringFilter(String str) {
		StringBuilder sb = new StringBuilder();
		for (char ch : str.toCharArray()) {
			if (ch == '\u3000') {
				ch = ' ';
			} else if (ch >= '\uFF01' && ch <= '\uFF5E') {
				ch = (char) (ch - 0xFEE0);
			} else if (ch == '【') {
				ch = '[';
			} else if (ch == '】') {
				ch = ']';
			}
			sb.append(ch);
		}
		return sb.toString().trim();
	}
}
