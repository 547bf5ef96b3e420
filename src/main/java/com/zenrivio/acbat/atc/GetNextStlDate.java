/*
 * Works out the next settlement date from a numeric settlement period code and the last settlement
 * date. The code is first mapped to a one-letter period. Daily settlement is computed directly
 * with CALCDATE, and every other period is handed to GetNextPeriod through argsMap, with the
 * answer read back from the END_DT field of the current message body. Blank or unknown input
 * records message ACM00001 and yields null.
 */
package com.zenrivio.acbat.atc;

import com.hisun.atc.GetNextPeriod;
import com.hisun.atc.common.HiATCUtils;
import com.hisun.exception.HiException;
import com.hisun.hiexpression.HiExpBasicFunctions;
import com.hisun.hilib.HiATLParam;
import com.hisun.message.HiETF;
import com.hisun.message.HiMessage;
import com.hisun.message.HiMessageContext;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

public class GetNextStlDate
{
	public GetNextStlDate()
	{
	}

	public static String getNextStlDt(String period, String lstStlDt, String stlDay, HiATLParam argsMap, HiMessageContext ctx) throws HiException {
		HiMessage mess = ctx.getCurrentMsg();
		HiETF root = mess.getETFBody();
		if(StringUtils.isBlank(period) || StringUtils.isBlank(lstStlDt))
		{
			HiATCUtils.addMsg(ctx, "ACM00001", new String[] {
					"PARM INPUT ERROR!"
			});
			return null;
		}
		String args[] = new String[4];
		//老的结算周期 0：日结 1：周结 2:旬结 3：月结 4：季结 5：半年结 6:年结 8:逢合约内结算日自动结算
		//把老的结算周期转换为calcdate内的结算周期
		int perd = NumberUtils.toInt(period);
		String stlPerd = null;
		// NumberUtils.toInt returns 0 for non-numeric text, so a period such as "x" takes the
		// daily path instead of the error branch, while codes such as 7 or 9 fall to default.
		switch(perd){
		 case 0:
		        stlPerd = "0";//日结
		        break;
		 case 1:
	            stlPerd = "w";//周结
	            break;
		 case 2:
	            stlPerd = "t";//旬结
	            break;
		 case 3:
	            stlPerd = "m";//月结
	            break;
		 case 4:
	            stlPerd = "s";//季结
	            break;
		 case 5:
	            stlPerd = "h";//半年结
	            break;
		 case 6:
	            stlPerd = "y";//年结
	            break;
		 case 8:
	            stlPerd = "f";//逢合约内结算日自动结算
	            break;
		  default:
		    HiATCUtils.addMsg(ctx, "ACM00001", new String[] { "PARM INPUT ERROR!" });
		    return null;
			
		}

		if(StringUtils.equals(stlPerd, "0")){
			args[0] = lstStlDt;
			args[1] = "+";
			args[2] = "d";
			args[3] = "1";
			return HiExpBasicFunctions.CALCDATE(null, args);
		}
		// argsMap is changed in place, so the caller sees these four keys afterwards; EndDate
		// names END_DT, the field read back after execute.
		argsMap.put("CurTime", lstStlDt);
		argsMap.put("Period", stlPerd);
		argsMap.put("BegDate", "BEG_DT");
		argsMap.put("EndDate", "END_DT");
		GetNextPeriod nextPeriod = new GetNextPeriod();
		nextPeriod.execute(argsMap, ctx);
		return root.getGrandChildValue("END_DT");
	}

	

}
