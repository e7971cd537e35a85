/*
 * Works out how many history draws to request for each game the display configuration shows, and
 * formats those limits for a list of ids. limits() walks one side, or two in double mode, and
 * add() keeps the larger limit when several sides ask for the same game.
 */
package cn.solrinex.display;

import java.util.Map;
import java.util.TreeMap;

final class HistoryDemand{
    static final String[] NATIONAL={"ssq","dlt","fc3d","kl8","qlc","qxc","pl3","pl5"};
    static Map<String,Integer> limits(DisplayConfig config,int available,int period){
        TreeMap<String,Integer> result=new TreeMap<>();
        // The target is the larger of config.rows and available/22+16, clamped to 60..500;
        // available 1100 with 30 rows gives 66.
        int target=Math.min(500,Math.max(60,Math.max(config.rows,Math.max(0,available)/22+16)));
        for(int side=0;side<(config.mode.equals("double")?2:1);side++){
            String game=side==0?config.game1:config.game2;String chart=side==0?config.chart1:config.chart2;
            // A draw poster requests every national game at limit 0; other posters request
            // nothing.
            if(game.equals("drawposter")){for(String id:NATIONAL)add(result,id,0);continue;}
            if(game.equals("sportposter")||game.equals("welfareposter"))continue;
            if(game.equals("sports")){add(result,"football",0);add(result,"basketball",0);continue;}
            // Sports games get 0, summary charts the full 500, and other charts the larger of
            // target and period, capped at 500.
            int limit=Catalog.get(game).kind.equals("sports")?0:(ChartFormats.summary(chart)?500:Math.min(500,Math.max(target,period)));
            boolean combined=game.equals("pl35");if(combined)add(result,"pl3",limit);
            add(result,combined?"pl5":game,limit);
        }
        return result;
    }
    private static void add(Map<String,Integer> result,String game,int limit){
        Integer existing=result.get(game);result.put(game,existing==null?limit:Math.max(existing,limit));
    }
    static String query(DisplayConfig config,int available,int period,String ids){
        Map<String,Integer> values=limits(config,available,period);StringBuilder result=new StringBuilder();
        // Output follows the order of the ids, and unknown ids get 0; "ssq,dlt" with only ssq at
        // 66 gives "ssq:66,dlt:0".
        for(String id:ids.split(",")){if(result.length()>0)result.append(',');result.append(id).append(':').append(values.containsKey(id)?values.get(id):0);}
        return result.toString();
    }
}
