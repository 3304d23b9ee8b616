/*
 * Date and comparison helpers. getTimeDay moves a date back one calendar day by formatting it to a
 * string and parsing it again, and compareDate tests for exact equality. compareList checks that a
 * list and an array hold the same strings, ignoring case. getAlterFileds filters FieldInfo entries
 * by name through containsIgnoreCase.
 */
package kd.bd.master.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.db.FieldInfo;

public class DateUtil {
	
    /**
     * Subtracts one calendar day in the default time zone and formats the result to the second, so
     * milliseconds are dropped.
     */
    private String getTimeDayStr(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar cd = Calendar.getInstance();
        cd.setTime(date);
        cd.add(Calendar.DATE, -1);
        return format.format(cd.getTime());
    }

    /**
     * Parsing the string back gives the previous day with milliseconds set to zero; a time ending
     * in 500 ms comes back with 0 ms.
     */
    public Date getTimeDay(Date date) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return format.parse(getTimeDayStr(date));
    }
	
	/**
	 * 基础资料生效日期与失效日期比较,两者相同时返回true
	 * 
	 * @throws ParseException
	 */
	public boolean compareDate(Date effectivedt, Date expirydt) throws ParseException {
		int compareTo = effectivedt.compareTo(expirydt);
		if (compareTo == 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * 比较list< String>中的内容和数组String[]中的内容是否一致(不区分大小写)
	 * @return boolean
	 * TRUE 两个比较的对象内容相同
	 * FALSE  两个比较的对象内容不相同
	 * */
	public static boolean compareList(List<String> list, String array[]) {
		// Both inputs are sorted in place, so the caller's list and array are reordered; counts
		// matter, so [a, a] against {a, b} gives false.
		Collections.sort(list, String.CASE_INSENSITIVE_ORDER);
		Arrays.sort(array, String.CASE_INSENSITIVE_ORDER);
		boolean isEqual = true;
		if (list.size() == array.length) {
			for (int i = 0; i < array.length; i++) {
				if(!list.get(i).equalsIgnoreCase(array[i])) {
					isEqual = false;
					break;
				}
			}
		}else {
			isEqual = false;
		}
		return isEqual;
	}
	/**
	 * 找出需要更新的字段
	 * 从List中选出元素item.contains(Arry.item)=false;
	 * @return Set<FieldInfo>
	 * */
	public static Set<FieldInfo> getAlterFileds(List<FieldInfo> fieldinfos, String[] arry){
		
		Set<FieldInfo> fieldset = new HashSet<FieldInfo>();
		// If either input is null or empty, the result is an empty set.
		if (fieldinfos != null && fieldinfos.size() > 0 && arry != null && arry.length > 0) {
			for (FieldInfo fieldInfo : fieldinfos) {
				/**当List中的item在arry中不存在
				 *则放入Set中
				 */
				if (!containsIgnoreCase(arry, fieldInfo.getFieldName())) {
					fieldset.add(fieldInfo);
				}
			}
		}
		
		return fieldset;
	}
	/**
	 * 判断数组中是否包含特定的字符(不区分大小写)
	 * @return boolean
	 * */
	private static boolean containsIgnoreCase(String[] fields, String target) {
		if (target == null){
            for (String s : fields) {
                if (s == null){
                    return true;
                }
            }
        }else{
            for (String s : fields) {
                if (target.equalsIgnoreCase(s)){
                    return true;
                }
            }
        }
        return false;
	}
	
}
