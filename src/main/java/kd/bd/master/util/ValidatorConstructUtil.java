/*
 * Builds QFilter arrays for validation. getNumberQFilter matches numbers within a create org.
 * getNameQFilter matches lowercased names within a create org, limited to four partner types.
 * getNameAndIdnoQFilter matches a lowercased ID number plus name for type 4.
 */
package kd.bd.master.util;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import kd.bd.master.enums.PartnerType;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 创建系列校验common方法使用的QFilters
 *
 */
@SdkDeprecated
public class ValidatorConstructUtil 
{
    /**创建基于编码numbers的QFilters**/
    public static QFilter[] getNumberQFilter(final Object numbers, final Object createorg)
    {
        final QFilter qf1=new QFilter("number", "in", numbers);
        final QFilter qf2 =new QFilter("createorg", "=",createorg);
        return new QFilter[] {qf1,qf2};
    }
    
    /**创建基于名称names的QFilters**/
    public static QFilter[] getNameQFilter(final Object names, final Object createorg)
    {
        final QFilter qf1 = new QFilter("createorg", "=", createorg);
        // names must be a Set<String>; the unchecked cast throws ClassCastException for any other
        // non-null object.
        Set<String> orginNames = (Set<String>) names;
        Set<String> lowerNames = null;
        if( orginNames != null && orginNames.size() > 0) {
        	lowerNames = new HashSet<>(orginNames.size());
        	
        	for(String lowerName:orginNames) {
        		// A null name stops the build with a KDBizException that shows the display name of
        		// the current request language's locale.
        		if(lowerName==null) {
        			Lang lang = RequestContext.get().getLang();
        			throw new KDBizException(ResManager.loadKDString("请维护“%s”语言下的名称。", "ValidatorConstructUtil_01",
        					"bd-master-business", new Object[] {lang.getLocale().getDisplayName()}));
        		}
        		lowerNames.add(lowerName.toLowerCase());
        	}
        }
        // A null or empty set leaves lowerNames null, and that null is what the in filter
        // receives.
        final QFilter qf2 = new QFilter("lowername", "in", lowerNames);
        List<String> typeList = new LinkedList<>();
        typeList.add(PartnerType.CORPORATEENTERPRISES.getValue());
        typeList.add(PartnerType.NOCORPORATEENTERPRISES.getValue());
        typeList.add(PartnerType.NONENTERPRISEUNIT.getValue());
        typeList.add(PartnerType.INDIVIDUALHOUSEHOLD.getValue());
        final QFilter qf3 = new QFilter("type", "in", typeList);
        return new QFilter[] { qf1, qf2, qf3 };
    }

    /**
     * 主要用于校验个人客户名称和身份证号唯一性。创建基于名称和身份证号的QFilters
     **/
    @SdkDeprecated
    public static QFilter[] getNameAndIdnoQFilter(final String idno, final String name) {
        // Both arguments are lowercased before matching, so they must be non-null; lowername is
        // matched the same way as in getNameQFilter.
        final QFilter qf1 = new QFilter("idno", "=", idno.toLowerCase());
        final QFilter qf2 = new QFilter("lowername", "=", name.toLowerCase());
        final QFilter qf3 = new QFilter("type", "=", "4");
        return new QFilter[] { qf1, qf2 ,qf3};
    }
    
    
}
