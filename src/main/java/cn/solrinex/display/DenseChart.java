/*
 * Draws a paged trend chart of draw history onto an Android Canvas, either as a grid of number
 * columns or, in record mode, as rows of the drawn numbers. groups() builds column groups from the
 * catalog and mode, selected() drops or adds groups to fit the width, and layout() turns the
 * scaled size into a ChartLayout. pack() then gives each group its x position and cell width, and
 * draw() paints titles, headers, backgrounds, grid lines, hit and miss marks, trajectories and
 * statistics in that order. All helpers share one Paint and the compactNumbers and portraitDigits
 * flags, which draw() sets before any text is centred. Miss counts are first run over the draws
 * before the visible page, then updated row by row.
 */
package cn.solrinex.display;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Holds no data between charts apart from the shared Paint and the two flags that each draw() call
 * resets.
 */
final class DenseChart {
    /**
     * Horizontal text scale for all-digit strings when compactNumbers is set; draw() also uses it
     * to size digits from the band height and to enlarge the font again so narrowed glyphs keep
     * their width.
     */
    private static final float DIGIT_WIDTH = 0.72F;
    /**
     * Set by draw() only for kl8 in short-period grid mode; center() reads it to squeeze numeric
     * labels.
     */
    private boolean compactNumbers;
    /**
     * True only when compactNumbers holds and the scaled canvas is taller than wide; it gates
     * showOmissions.
     */
    private boolean portraitDigits;
    /**
     * Shared by every drawing helper, so each helper sets the typeface, size, scale and colour it
     * needs, because earlier calls leave theirs behind.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
    private final int ink = Color.rgb(31, 41, 55);
    private final int red = Color.rgb(185, 37, 53);
    private final int blue = Color.rgb(35, 87, 164);
    private final int grid = Color.rgb(159, 173, 188);
    private final int muted = Color.rgb(91, 101, 114);

    /**
     * One run of chart columns: the column values are either min..max or the explicit domain,
     * start..end is the slice of draw.numbers it reads, and metric picks how a draw maps to a
     * value.
     */
    private static final class Group {
        int min;
        int max;
        int start;
        int end;
        String title;
        boolean special;
        boolean compact;
        boolean position;
        boolean zodiac;
        /**
         * 0 reads the number at start; 1 and 2 take TraditionalChart.sum or TraditionalChart.span
         * over positions start..end.
         */
        int metric;
        /**
         * When set, it replaces the min..max range; for sfc14 basic2 it is {0,1,3}, which gives 3
         * columns instead of max-min+1 = 4.
         */
        int[] domain;
        /**
         * band, x and cell are filled in by pack() and are only meaningful after it runs.
         */
        int band;
        float x;
        float cell;

        /**
         * For example, min 1 and max 33 with no domain gives 33 columns.
         */
        int columns() {
            return domain == null ? max - min + 1 : domain.length;
        }

        int number(int index){ return domain == null ? min + index : domain[index]; }

        /**
         * With metric 0 and start past the end of the draw's numbers it returns -1, which lies
         * below every min used here, so the range checks before trajectories skip it; parseInt
         * throws on a non-numeric entry.
         */
        int value(Feed.Draw draw){
            return metric == 1 ? TraditionalChart.sum(draw,start,end) : metric == 2 ? TraditionalChart.span(draw,start,end) : start < draw.numbers.size() ? Integer.parseInt(draw.numbers.get(start)) : -1;
        }

        /**
         * Compact groups report a hit for every draw, so their single cell always shows
         * value(draw); metric groups compare the computed value; plain groups look for the number
         * anywhere in start..end.
         */
        boolean hit(Feed.Draw draw,int number){
            if(compact) return true;
            if(metric > 0)return value(draw) == number;
            for(int index=start;index<end&&index< draw.numbers.size();index++)
                if(Integer.parseInt(draw.numbers.get(index))==number)return true;
            return false;
        }
    }

    /**
     * Leaves every flag false, metric 0 and domain null, so callers set only what differs.
     */
    private static Group group(int min,int max,int start,int end,String title){
        Group group=new Group();group.min=min;group.max=max;group.start=start;group.end=end;group.title=title;return group;
    }

    /**
     * The list order is the left-to-right order on screen, and selected() relies on it when it
     * drops element 0; index is the section and is read only by position mode.
     */
    private static List<Group> groups(Catalog catalog,String mode,int index){
        List<Group> groups=new ArrayList<>();
        // sfc14 gets 14 one-field groups: basic2 shows the columns 0, 1 and 3, and any other mode
        // shows one compact column with the raw result.
        if(catalog.id.equals("sfc14")){
            for(int field=0;field<14;field++){
                Group item = group(0,mode.equals("basic2")?3:0,field,field+1,"第"+(field+1)+"场");
                if(mode.equals("basic2")) item.domain=new int[]{0,1,3};
                else item.compact=true;
                groups.add(item);
            }
            return groups;
        }
        // Position mode charts only the given section; for df61 section 6 it becomes a compact
        // zodiac column rather than a numeric range.
        if(mode.equals("position")){
            boolean zodiac=catalog.id.equals("df61")&&index==6;
            Group item=group(catalog.min(index),zodiac?0:catalog.max(index),index,index+1,zodiac?"生肖":catalog.sectionName(index));
            item.position=!zodiac;item.compact=zodiac;item.zodiac=zodiac;groups.add(item);
            return groups;
        }
        if(mode.equals("distribution")){
            // One group from 0 to catalog.max reading every regular position; the last position is
            // left out when the catalog has special numbers.
            groups.add(group(0,catalog.max,0,catalog.specialMax>0?catalog.count-1:catalog.count,"数字分布"));return groups;
        }
        // Digit catalogs get an optional combined group in basic1 (not for df61 or pl35), then one
        // group per position, with the last position marked special and ranged to specialMax when
        // specials exist.
        if(catalog.kind.equals("digits")){
            if(mode.equals("basic1")&&!catalog.id.equals("df61")&&!catalog.id.equals("pl35"))
                groups.add(group(0,9,0,catalog.specialMax>0?catalog.count-1:catalog.count,"号码分布"));
            for(int position=0;position<catalog.count;position++){
                boolean zodiac=catalog.id.equals("df61")&&position==6;
                int max=zodiac?0:catalog.specialMax>0&&position==catalog.count-1?catalog.specialMax:catalog.max;
                Group item=group(0,max,position,position+1,zodiac?"生肖":catalog.count==3?(new String[]{"百位","十位","个位"})[position]:"第"+(position+1)+"位");
                item.position=!zodiac;item.compact=zodiac;item.zodiac=zodiac;item.special=catalog.specialMax>0&&position==catalog.count-1;groups.add(item);
                if(catalog.id.equals("pl35"))item.title=position<3?(new String[]{"排3·百位","排3·十位","排3·个位"})[position]:"排5·第"+(position+1)+"位";
            }
            // Inserting at size()-1 places the compact sum column between position 5 and the df61
            // zodiac group, since no combined group was added for df61.
            if(catalog.id.equals("df61")&&mode.equals("basic1")){Group sum=group(0,0,0,6,"和值");sum.compact=true;sum.metric=1;groups.add(groups.size()-1,sum);}
        }else{
            // kl8 is split into four 20-wide groups, 01–20 up to 61–80, each scanning all count
            // positions of the draw.
            if(catalog.id.equals("kl8")){
                for(int start=0;start<4;start++)groups.add(group(start*20+1,(start+1)*20,0,catalog.count,String.format(Locale.US,"号码%02d—%02d",start*20+1,(start+1)*20)));
            }else groups.add(group(1,catalog.max,0,catalog.count,catalog.id.equals("ssq")?"红球":catalog.id.equals("dlt")?"前区":"基本号码"));
            // Specials read the positions after the regular ones: two for dlt, one otherwise.
            if(catalog.specialMax>0){
                Group special=group(1,catalog.specialMax,catalog.count,catalog.count+(catalog.id.equals("dlt")?2:1),catalog.id.equals("ssq")?"蓝球":catalog.id.equals("dlt")?"后区":"特别号码");
                special.special=true;groups.add(special);
            }
        }
        // Keeps only special groups, so a catalog without specials yields an empty list here.
        if(mode.equals("special")){
            List<Group> filtered=new ArrayList<>();for(Group item:groups)if(item.special)filtered.add(item);return filtered;
        }
        return groups;
    }

    private static int columns(List<Group> groups){int count=0;for(Group group:groups)count+=group.columns();return count;}

    /**
     * unit is 1 up to 1280x720 and grows with the smaller ratio beyond that, e.g. 2560x1080 gives
     * min(2, 1.5) = 1.5; the result is true when a ball catalog's columns at 18 units each
     * overflow the width left after fixedBase.
     */
    private static boolean compactSpecial(Catalog catalog,String mode,float width,float height){
        float unit=Math.max(1F,Math.min(width/1280F,height/720F));
        return catalog.kind.equals("balls")&&catalog.specialMax>0&&!mode.equals("special")&&
                columns(groups(catalog,mode,0))*18*unit>width-fixedBase(catalog,mode,width,height);
    }

    /**
     * Only digit catalogs qualify; e.g. count 3, unit 1, width 1280 gives (1280-96-60)/30 ≈ 37.5,
     * which is at least 20, so the number column is shown.
     */
    static boolean showWinningNumbers(Catalog catalog,float width,float height){
        float unit=Math.max(1F,Math.min(width/1280F,height/720F));
        return catalog.kind.equals("digits")&&
                (width-96*unit-catalog.count*20*unit)/(catalog.count*10)>=20*unit;
    }

    /**
     * Only kl8 periods of exactly seven digits are trimmed, e.g. "1234567" becomes "567".
     */
    static String periodLabel(Catalog catalog,String period){
        return catalog.id.equals("kl8")&&period.matches("[0-9]{7}")?period.substring(4):period;
    }
    /**
     * Short periods apply only to kl8 and qxc on a portrait canvas.
     */
    static boolean shortPeriods(Catalog catalog,float width,float height){
        return (catalog.id.equals("kl8")||catalog.id.equals("qxc"))&&height>width;
    }
    static boolean shortPeriods(Catalog catalog,String mode,float width,float height){
        return shortPeriods(catalog,width,height)&&(mode.equals("basic1")||mode.equals("basic2"));
    }
    /**
     * Seven-digit periods starting with 19 or 20, and any five-digit period, keep their last three
     * characters, e.g. "12345" becomes "345"; other strings are returned unchanged.
     */
    static String shortPeriod(String period){
        return period.matches("(?:19|20)[0-9]{5}")||period.matches("[0-9]{5}")?
                period.substring(period.length()-3):period;
    }

    /**
     * For example, kl8 with unit 1 and width 400 gives min(72, 56) = 56.
     */
    static float recordPeriodWidth(Catalog catalog,float width,float unit){
        // 72 units for kl8 and 96 otherwise, capped at 14% or 30% of the width.
        return Math.min(unit*(catalog.id.equals("kl8")?72:96),width*(catalog.id.equals("kl8")?.14F:.30F));
    }

    /**
     * Record mode uses the record width; otherwise short periods take 16 units for kl8 or 32 for
     * others, and full periods take 96.
     */
    private static float periodWidth(Catalog catalog,String mode,float width,float height,float unit){
        return mode.equals("latest") ? recordPeriodWidth(catalog,width,unit) :
                (shortPeriods(catalog,mode,width,height)?(catalog.id.equals("kl8")?16:32):96)*unit;
    }

    /**
     * Width reserved left of the groups: the period column plus 20 units per position when
     * showWinningNumbers allows the winning-number column.
     */
    private static float fixedBase(Catalog catalog,String mode,float width,float height){
        float unit=Math.max(1F,Math.min(width/1280F,height/720F));
        return periodWidth(catalog,mode,width,height,unit) + (showWinningNumbers(catalog,width,height)?catalog.count*20*unit:0);
    }

    /**
     * Groups are built for the section, specials are dropped when compactSpecial moves them into
     * the narrow number column, and for combined digits the sum and span groups are added only if
     * their 28 + 10 = 38 extra columns fit at 20 units each.
     */
    private static List<Group> selected(Catalog catalog,String mode,int index,float width,float height){
        List<Group> selected=groups(catalog,mode,index);
        if(compactSpecial(catalog,mode,width,height)){
            List<Group> regular=new ArrayList<>();
            for(Group group:selected)if(!group.special)regular.add(group);
            selected=regular;
        }
        if(TraditionalChart.combinedDigits(catalog,mode)){
            float unit=Math.max(1F,Math.min(width/1280F,height/720F));
            if((columns(selected)+38)*20*unit<=width-fixed(catalog,mode,width,height)){
                Group sum=group(0,27,0,3,"和值");sum.metric=1;selected.add(sum);
                Group span=group(0,9,0,3,"跨度");span.metric=2;selected.add(span);
            }
            // The removal test runs after sum and span may have been added, so it counts them;
            // below 12 units per column the first group is dropped.
            if(!mode.equals("basic2")&&columns(selected)*12*unit>width-fixed(catalog,mode,width,height))selected.remove(0);
        }
        // Wide digit catalogs in basic1 drop their first group, the combined distribution, when
        // columns at 14 units each do not fit.
        if(catalog.kind.equals("digits")&&catalog.count>3&&mode.equals("basic1")&&
                !catalog.id.equals("df61")&&!catalog.id.equals("sfc14")&&!catalog.id.equals("pl35")){
            float unit=Math.max(1F,Math.min(width/1280F,height/720F));
            if(columns(selected)*14*unit>width-fixed(catalog,mode,width,height))selected.remove(0);
        }
        return selected;
    }

    /**
     * Adds room for the compacted specials: 44 units for dlt's two numbers, 26 for one.
     */
    private static float fixed(Catalog catalog,String mode,float width,float height){
        float unit=Math.max(1F,Math.min(width/1280F,height/720F));
        return fixedBase(catalog,mode,width,height)+(compactSpecial(catalog,mode,width,height)?(catalog.id.equals("dlt")?44:26)*unit:0);
    }

    /**
     * Width and height are scaled before any fitting, and cellColumns counts regular positions
     * plus the special positions of ball catalogs.
     */
    static ChartLayout layout(Catalog catalog,String mode,int section,float sourceWidth,
                              float sourceHeight,float scale,int manualRows){
        float width=sourceWidth*scale,height=sourceHeight*scale;
        float fixed=fixed(catalog,mode,width,height);
        int columns=columns(selected(catalog,mode,section,width,height));
        int cellColumns=catalog.count+(catalog.kind.equals("balls")&&catalog.specialMax>0?(catalog.id.equals("dlt")?2:1):0);
        boolean records=mode.equals("latest"), kl8=catalog.id.equals("kl8");
        return new ChartLayout(width,height,fixed,columns,cellColumns,manualRows,records,kl8);
    }

    static int visibleRows(float height,int manualRows){
        return HistoryWindow.capacity(height,110,20,manualRows);
    }

    /**
     * Same as above but scales the height first, matching how layout() works in scaled units.
     */
    static int visibleRows(float height,int manualRows,float scale){
        return HistoryWindow.capacity(height*scale,110,20,manualRows);
    }

    /**
     * Pages come from a HistoryWindow built on page 0 with the layout's rows per page.
     */
    static int pages(Catalog catalog,String mode,int section,int draws,float sourceWidth,float sourceHeight,float scale,int manualRows){
        ChartLayout layout=layout(catalog,mode,section,sourceWidth,sourceHeight,scale,manualRows);
        return new HistoryWindow(draws,layout.rows,1,0).pages;
    }

    private void fill(Canvas canvas,float left,float top,float width,float height,int color){
        paint.setColor(color);canvas.drawRect(left,top,left+width,top+height,paint);
    }

    /**
     * Grid-coloured lines go through ChartGrid.line; any other colour is a plain stroke of the
     * given width.
     */
    private void line(Canvas canvas,float x1,float y1,float x2,float y2,int color,float width){
        if(color==grid)ChartGrid.line(canvas,paint,x1,y1,x2,y2,color,1F,width);
        else{paint.setColor(color);paint.setStrokeWidth(width);canvas.drawLine(x1,y1,x2,y2,paint);}
    }

    /**
     * Does nothing for width of 1 or less, or non-positive height; the baseline is top + (height -
     * ascent - descent)/2, which centres the glyphs because ascent is negative.
     */
    private void center(Canvas canvas,String text,float left,float top,float width,float height,float size,int color,boolean bold){
        if(width<=1||height<=0)return;
        paint.setTypeface(bold?Typeface.DEFAULT_BOLD:Typeface.DEFAULT);paint.setTextSize(size);
        paint.setTextScaleX(compactNumbers&&text.matches("[0-9]+")?DIGIT_WIDTH:1F);
        float margin=text.matches("[0-9]+")?0.5F:2F;
        // Numbers are shrunk rather than cut: a 20-wide string in a 12.5-wide cell is scaled by
        // (12.5-0.5-0.2)/20 = 0.59.
        if(text.matches("[0-9]+")&&paint.measureText(text)>width-margin){
            paint.setTextSize(size*Math.max(0.01F,(width-margin-0.2F)/paint.measureText(text)));
        }
        // Other text drops trailing characters until it fits with an ellipsis, and can end up as
        // only the ellipsis.
        if(!text.matches("[0-9]+")&&paint.measureText(text)>width-margin){
            while(text.length()>0&&paint.measureText(text+"…")>width-margin)text=text.substring(0,text.length()-1);
            text=text+"…";
        }
        paint.setColor(color);
        canvas.drawText(text,left+(width-paint.measureText(text))/2,top+(height-paint.ascent()-paint.descent())/2,paint);
    }

    /**
     * Sets band, x and cell on the Group objects themselves, so the returned list shares them with
     * selected.
     */
    private static List<Group> pack(List<Group> selected,ChartLayout layout){
        List<Group> groups=new ArrayList<>(selected);
        // Banded layout puts groups.size()/bands groups per band, each offset by 20 cells, e.g.
        // four kl8 groups in 2 bands put groups 2 and 3 in band 1 at left and left + 20 cells.
        if(layout.bands>1&&!layout.cards){
            int perBand=groups.size()/layout.bands;
            for(int index=0;index<groups.size();index++){
                Group group=groups.get(index);group.band=index/perBand;group.cell=(layout.width-layout.left)/layout.columnsPerBand;
                group.x=layout.left+index%perBand*20*group.cell;
            }
            return groups;
        }
        // Single band: compact groups take 4 units per column, and groups with max of 10 or more
        // take 1.8 when some non-compact group has single digits; e.g. a 0..9 group and a 1..16
        // group need 10 + 28.8 = 38.8 units, so 776 pixels give cells of 20 and 36.
        boolean widenTwoDigit=false;for(Group group:groups)if(group.max<10&&!group.compact)widenTwoDigit=true;
        float units=0F;for(Group group:groups){
            float width=group.compact?4F:widenTwoDigit&&group.max>=10?1.8F:1F;
            units+=group.columns()*width;
        }
        float x=layout.left,unit=(layout.width-layout.left)/Math.max(1F,units);
        for(Group group:groups){
            group.band=0;group.x=x;group.cell=unit*(group.compact?4F:widenTwoDigit&&group.max>=10?1.8F:1F);x+=group.columns()*group.cell;
        }
        return groups;
    }

    /**
     * Trims radius from both ends so the line stops at the edge of each digit, and draws nothing
     * when the points are within two radii.
     */
    private void trajectory(Canvas canvas,float x1,float y1,float x2,float y2,int color,float width,float radius){
        float dx=x2-x1,dy=y2-y1,distance=(float)Math.sqrt(dx*dx+dy*dy);
        if(distance<=radius*2)return;
        float ux=dx/distance*radius,uy=dy/distance*radius;
        line(canvas,x1+ux,y1+uy,x2-ux,y2-uy,color,width);
    }

    /**
     * Uses the configured first section.
     */
    void draw(Canvas canvas,Feed.Game game,Catalog catalog,DisplayConfig config,String mode,
              int page,float sourceWidth,float sourceHeight,float scale){
        draw(canvas,game,catalog,config,mode,page,sourceWidth,sourceHeight,scale,config.section1);
    }

    void draw(Canvas canvas,Feed.Game game,Catalog catalog,DisplayConfig config,String mode,
              int page,float sourceWidth,float sourceHeight,float scale,int section){
        ChartLayout layout=layout(catalog,mode,section,sourceWidth,sourceHeight,
                scale,config.rows);
        // The canvas is scaled by 1/scale so everything below can be laid out in scaled units;
        // restore() at the end undoes it.
        canvas.save();canvas.scale(1/scale,1/scale);
        compactNumbers=catalog.id.equals("kl8")&&shortPeriods(catalog,mode,layout.width,layout.height)&&
                !layout.cards;
        portraitDigits=compactNumbers&&layout.height>layout.width;
        // When true, in-cell omissions are suppressed and the counts appear only in the bottom
        // statistics.
        boolean showOmissions=portraitDigits&&!layout.cards&&config.omission.equals("show");
        fill(canvas,0,0,layout.width,layout.height,Color.WHITE);
        float titleSize=18*layout.unit,titleHeight=26*layout.unit;
        center(canvas,catalog.name+(catalog.id.equals("sfc14")||catalog.id.equals("df61")?" · "+ChartFormats.label(catalog,mode):mode.equals("latest")||layout.cards?"开奖记录":mode.equals("basic1")?"基本走势图":mode.equals("basic2")?"号码连线走势图":ChartFormats.label(mode)),0,0,layout.width,titleHeight,titleSize,red,true);
        boolean records=mode.equals("latest")||layout.cards;
        // The hint depends on catalog, record mode and digits kind; pl35 overrides it, and
        // layering, short periods and catalog.state are appended afterwards.
        String hint=catalog.id.equals("sfc14")?"第1—14场 · 3=主胜 / 1=平局 / 0=主负":catalog.id.equals("df61")?"前六位数字走势 · 生肖独立显示":catalog.id.equals("kl8")?(records?"第1—20位为从小到大排列":"号码01—80按数值分布，分为四区"):records?"各列对应号码位置":catalog.kind.equals("digits")?"各位置跨期连线 · 命中号码加粗":"命中号码加粗 · 灰字为遗漏";
        if(catalog.id.equals("pl35"))hint="前3位为排列3 · 全5位为排列5 · 缺失位显示—";
        if(config.omission.equals("layer")&&!records)hint+=" · 遗漏分层";
        boolean shorten=!records&&shortPeriods(catalog,mode,layout.width,layout.height);
        if(shorten&&!catalog.id.equals("kl8"))hint+=" · 期号后三位，完整期号见底部";
        hint+=catalog.state.length()>0?" · "+catalog.state:"";
        center(canvas,hint,0,titleHeight,layout.width,20*layout.unit,11*layout.unit,muted,false);

        // Puts latest in front of history and reverses, so latest ends up last and history runs in
        // the reverse of its stored order.
        List<Feed.Draw> draws=new ArrayList<>(game.history);draws.add(0,game.latest);Collections.reverse(draws);
        // For kl8 the hint is redrawn over a white fill, listing the four-digit prefixes of
        // seven-digit periods in first-seen order without the set's brackets.
        if(catalog.id.equals("kl8")){
            Set<String> years=new LinkedHashSet<>();
            for(Feed.Draw draw:draws)if(draw.period.matches("[0-9]{7}"))years.add(draw.period.substring(0,4));
            if(!years.isEmpty()){
                fill(canvas,0,titleHeight,layout.width,20*layout.unit,Color.WHITE);
                center(canvas,(records?"一期一行 · 20个号码完整显示":"一期一行 · 号码01—80完整走势")+(showOmissions?" · 遗漏见底部":"")+" · 年份 "+years.toString().replace("[","").replace("]",""),0,titleHeight,layout.width,20*layout.unit,11*layout.unit,muted,false);
            }
        }
        HistoryWindow window=new HistoryWindow(draws.size(),layout.rows,1,page);
        int start=window.start,end=window.end;
        // bottom uses the full rows count, so the grid keeps its height on a short last page.
        float row=layout.rowHeight(end-start),top=layout.title+layout.head,bottom=top+layout.rows*row;
        // Card view is taken for record mode or when the layout asks for cards.
        if(layout.cards||mode.equals("latest")){cards(canvas,draws,start,end,layout,row,catalog);
        }else{
            List<Group> groups=pack(selected(catalog,mode,section,layout.width,layout.height),layout);
            // The period column cannot exceed layout.left, and whatever remains of left goes to
            // the winning-number column.
            float periodWidth=Math.min(periodWidth(catalog,mode,layout.width,layout.height,layout.unit),layout.left);
            float ballWidth=layout.left-periodWidth;
            float sectionText=(shorten?(catalog.id.equals("kl8")?10:16):18)*layout.unit,bandHeight=row/layout.bands;
            // The digit size is the smallest of a cap, the band height times DIGIT_WIDTH and each
            // cell's limit; e.g. a 20-unit cell with two-digit values outside short mode allows
            // (20-2)/1.25 = 14.4 units.
            float fit=Math.min((catalog.id.equals("kl8")?26:18)*layout.unit,bandHeight*DIGIT_WIDTH);
            for(Group group:groups)fit=Math.min(fit,(group.cell-(shorten?.5F:2F)*layout.unit)/(group.max<10?0.65F:shorten?1.15F:1.25F));
            // In compact mode the size is enlarged by 1/DIGIT_WIDTH because the glyphs are
            // squeezed, capped at titleHeight; the size is floored at 3 units.
            float digit=compactNumbers?Math.min(titleHeight,fit/DIGIT_WIDTH):fit; digit=Math.max(3F*layout.unit,digit);
            // With short periods the widest real label of each non-compact group is measured with
            // the final paint, and digit shrinks so it fits the cell less 0.75; the factor starts
            // at 1, so it never grows, and is floored at 0.1.
            if(shorten){
                paint.setTypeface(Typeface.DEFAULT_BOLD);paint.setTextSize(digit);paint.setTextScaleX(compactNumbers?DIGIT_WIDTH:1F);
                float denseFloor=1F;
                for(Group group:groups)if(!group.compact){
                    float widest=0F;
                    for(int column=0;column<group.columns();column++)
                        widest=Math.max(widest,paint.measureText(String.valueOf(group.number(column))));
                    if(widest>0F)denseFloor=Math.min(denseFloor,(group.cell-0.75F)/widest);
                }
                digit*=Math.max(0.1F,denseFloor);
            }
            // 开奖号码列使用独立字号，按列宽限制。
            float ballDigit=ballWidth>0?Math.min(digit,(ballWidth/Math.max(1,catalog.kind.equals("digits")?catalog.count:catalog.id.equals("dlt")?2:1)-2*layout.unit)/1.25F):digit;
            fill(canvas,0,layout.title,layout.width,layout.head,Color.rgb(237,242,246));
            center(canvas,shorten?"期":"期号",0,layout.title,periodWidth,layout.head,sectionText,ink,true);
            if(ballWidth>0)center(canvas,catalog.kind.equals("digits")?"开奖号码":catalog.id.equals("dlt")?"后区":catalog.id.equals("ssq")?"蓝球":"特号",periodWidth,layout.title,ballWidth,layout.head,12*layout.unit,ink,true);
            // seen marks columns hit at least once so far. Until then the miss count is
            // only a lower bound and is shown with a "≥" prefix.
            int[][] misses=new int[groups.size()][],totals=new int[groups.size()][];
            boolean[][] seen=new boolean[groups.size()][];
            // Column headers are drawn here, and misses are seeded from draws before the page so
            // the first visible row continues the running count; draws lacking a position group's
            // slot neither reset nor add.
            for(int index=0;index<groups.size();index++){ Group group=groups.get(index);misses[index]=new int[group.columns()];totals[index]=new int[group.columns()];seen[index]=new boolean[group.columns()];
                // Each band's headers sit 34 units lower.
                float groupTop=layout.title+group.band*34*layout.unit;
                center(canvas,group.title,group.x,groupTop,group.columns()*group.cell,group.compact?layout.head:16*layout.unit,12*layout.unit,group.special?blue:ink,true);
                for(int column=0;column<group.columns();column++){
                    int value=group.number(column);float left=group.x+column*group.cell;
                    if(!group.compact)center(canvas,String.valueOf(value),left,groupTop+16*layout.unit,group.cell,titleSize,Math.min(catalog.id.equals("kl8")?titleSize:12*layout.unit,(group.cell-(catalog.id.equals("kl8")?.5F:2F)*layout.unit)/(group.max<10?.65F:catalog.id.equals("kl8")?0.828F:1.25F)),ink,false);
                    for(int drawIndex=0;drawIndex<start;drawIndex++){
                        if(group.position&&group.start>=draws.get(drawIndex).numbers.size())continue;
                        if(group.hit(draws.get(drawIndex),value)){misses[index][column]=0;seen[index][column]=true;}else misses[index][column]++;
                    }
                }
            }
            // Cell shading alternates in blocks of ten from min: with min 1, value 11 gives
            // (11-1)/10 = 1 and an alternate shade, while value 10 gives 0.
            for(int i=0;i<layout.rows;i++){
                float y=top+i*row;fill(canvas,0,y,layout.left,row,RecordAppearance.background(start+i));
                for(Group group:groups)for(int column=0;column<group.columns();column++){
                    int value=group.number(column);
                    float left=group.x+column*group.cell;
                    int color=RecordAppearance.trendBackground(start+i,(value-group.min)/10%2!=0,group.special);
                    fill(canvas,left,y+group.band*bandHeight,group.cell,bandHeight,color);
                }
            }
            // Draws rows + 1 horizontal lines, thicker when banded; band splits start at
            // periodWidth and skip the period column.
            for(int i=0;i<=layout.rows;i++){
                float y=top+i*row;line(canvas,0,y,layout.width,y,grid,layout.bands>1?1.5F*layout.unit:layout.unit);
                if(i<layout.rows)for(int band=1;band<layout.bands;band++){float split=y+band*bandHeight;line(canvas,periodWidth,split,layout.width,split,grid,layout.unit);}
            }
            // Interior column lines of non-compact groups start under the 16-unit group title,
            // while the right edge of each group runs from the top of the title.
            for(Group group:groups)for(int column=1;column<=group.columns();column++){
                float x=group.x+column*group.cell,columnTop=!group.compact&&column!=group.columns()?layout.title+16*layout.unit:layout.title;
                line(canvas,x,columnTop,x,bottom,grid,layout.unit);
            }
            // 期号列分隔线
            line(canvas,periodWidth,layout.title,periodWidth,bottom,grid,layout.unit);
            if(ballWidth>0){
                int balls=catalog.kind.equals("digits")?catalog.count:catalog.id.equals("dlt")?2:1;
                for(int ball=1;ball<=balls;ball++){
                    float x=periodWidth+ball*ballWidth/balls;
                    line(canvas,x,layout.title,x,bottom,grid,layout.unit);
                }
            }
            for(int index=start;index<end;index++){
                Feed.Draw draw=draws.get(index);float y=top+(index-start)*row;
                // When TraditionalChart.repeated holds for the regular positions, hit cells and
                // winning numbers of this row are drawn red.
                boolean grouped=catalog.kind.equals("digits")&&!catalog.id.equals("sfc14")&&
                        TraditionalChart.repeated(draw,0,catalog.specialMax>0?catalog.count-1:catalog.count);
                center(canvas,shorten?shortPeriod(draw.period):draw.period,0,y,periodWidth,row,sectionText,ink,false);
                if(ballWidth>0){
                    // Digit catalogs list every position here; ball catalogs list only the numbers
                    // from count on.
                    int first=catalog.kind.equals("digits")?0:catalog.count;
                    int last=catalog.kind.equals("digits")?catalog.count:draw.numbers.size();
                    for(int ball=first;ball<last;ball++){
                        String text=ball<draw.numbers.size()?draw.numbers.get(ball):"—";
                        // Positions the draw lacks show a muted dash; the colors list is indexed
                        // only for present numbers.
                        int color=ball>= draw.numbers.size()?muted:draw.colors.get(ball).equals("blue")?blue:grouped?red:ink;
                        center(canvas,text,periodWidth+(ball-first)*ballWidth/(last-first),y,ballWidth/(last-first),row,ballDigit,color,true);
                    }
                }
                for(int groupIndex=0;groupIndex<groups.size();groupIndex++){
                    Group group=groups.get(groupIndex);float groupTop=y+group.band*bandHeight;
                    // Links the previous row's value to this one for position, metric and
                    // single-special groups; it is skipped on the first visible row and when
                    // either value is outside min..max, such as -1 for a missing position, and x
                    // comes from value-min, not from domain order.
                    if(!group.compact&&(group.position||group.metric>0||group.special&&group.end-group.start==1)&&index>start){
                        int previous=group.value(draws.get(index-1)),current=group.value(draw);
                        if(previous>=group.min&&previous<=group.max&&current>=group.min&&current<=group.max)
                            trajectory(canvas,group.x+(previous-group.min+0.5F)*group.cell,groupTop-row+bandHeight/2,
                                    group.x+(current-group.min+0.5F)*group.cell,groupTop+bandHeight/2,blue,0.8F*layout.unit,digit*.5F);
                    }
                    // In basic2, ball groups join each position's previous number to its current
                    // one, blue for specials and muted red otherwise.
                    if(mode.equals("basic2")&&catalog.kind.equals("balls")&&!group.position&&group.metric==0&&index>start){
                        Feed.Draw previous=draws.get(index-1);
                        for(int column=group.start;column<group.end&&column<draw.numbers.size()&&column<previous.numbers.size();column++){
                            int oldNumber=Integer.parseInt(previous.numbers.get(column)),newNumber=Integer.parseInt(draw.numbers.get(column));
                            if(oldNumber>=group.min&&oldNumber<=group.max&&newNumber>=group.min&&newNumber<=group.max)
                                line(canvas,group.x+(oldNumber-group.min+0.5F)*group.cell,
                                        groupTop-row+bandHeight/2,group.x+(newNumber-group.min+0.5F)*group.cell,
                                        groupTop+bandHeight/2,group.special?blue:Color.rgb(196,129,136),0.7F*layout.unit);
                        }
                    }
                    for(int column=0;column<group.columns();column++){
                        // A draw without this position shows one dash across the group and leaves
                        // its counters untouched.
                        if(group.position&&group.start>=draw.numbers.size()){
                            if(column==0)center(canvas,"—",group.x,groupTop,group.columns()*group.cell,bandHeight,digit,muted,false);
                            continue;
                        }
                        int value=group.number(column);float left=group.x+column*group.cell;
                        boolean hit=group.hit(draw,value);
                        // Counters update before drawing, so a miss shown in this row includes
                        // this row; totals count only visible rows because the seeding loop does
                        // not add to them.
                        if(hit){misses[groupIndex][column]=0;seen[groupIndex][column]=true;totals[groupIndex][column]++;}else misses[groupIndex][column]++;
                        if(hit){
                            // kl8 streaks override the colour: 2 gives teal and 3 or more red;
                            // otherwise specials are blue, repeated draws red, and the rest use
                            // RecordAppearance.number(index).
                            int streak=catalog.id.equals("kl8")?TraditionalChart.streak(draw,value,group.start,group.end):0;
                            int background=group.special?blue:grouped?red:RecordAppearance.number(index);
                            if(streak>=2)background=streak>=3?red:Color.rgb(30,119,133);
                            String text=group.zodiac?TraditionalChart.zodiac(group.value(draw)):
                                    String.valueOf(group.compact?group.value(draw):value);
                            center(canvas,text,left,groupTop,group.cell,bandHeight,digit,background,true);
                        }else if(!showOmissions&&!config.omission.equals("hide")){
                            int color=Color.rgb(148,155,164);
                            if(config.omission.equals("layer"))color=misses[groupIndex][column]>=10?Color.rgb(163,66,78):misses[groupIndex][column]>=5?Color.rgb(150,112,53):color;
                            String text=(seen[groupIndex][column]?"":"≥")+misses[groupIndex][column];
                            float omissionText=catalog.id.equals("kl8")?digit*.72F:digit;
                            paint.setTypeface(Typeface.DEFAULT);paint.setTextSize(omissionText);
                            paint.setTextScaleX(compactNumbers&&text.matches("[0-9]+")?DIGIT_WIDTH:1F);
                            if(paint.measureText(text)<=group.cell-2*layout.unit)center(canvas,text,left,groupTop,group.cell,bandHeight,omissionText,color,false);
                        }
                    }
                }
            }
            if(layout.stats>0){
                fill(canvas,0,bottom,layout.width,layout.stats,Color.rgb(241,244,248));
                // sfc14 basic1 replaces the per-column statistics with counts of results "3", "1"
                // and "0" across the visible draws.
                if(catalog.id.equals("sfc14")&&mode.equals("basic1")){
                    int win=0,draw=0,lose=0;
                    for(int index=start;index<end;index++)for(String result:draws.get(index).numbers){
                        if(result.equals("3"))win++;else if(result.equals("1"))draw++;else if(result.equals("0"))lose++;
                    }
                    center(canvas,"本页14场赛果统计：主胜 "+win+" / 平局 "+draw+" / 主负 "+lose,0,bottom,layout.width,layout.stats,11*layout.unit,ink,false);
                }else for(int band=0;band<layout.bands;band++){
                    float statTop=bottom+band*28*layout.unit;
                    center(canvas,"遗漏",0,statTop,layout.left,14*layout.unit,catalog.id.equals("kl8")?9*layout.unit:11*layout.unit,ink,false);
                    center(canvas,shorten?"次数":"本页次数",0,statTop+14*layout.unit,layout.left,14*layout.unit,shorten?9*layout.unit:11*layout.unit,ink,false);
                }
                // Each non-compact column shows its current miss, blue and bold when it was just
                // hit, and its page total; every column tied at the highest non-zero total is red
                // and bold.
                if(!catalog.id.equals("sfc14")||!mode.equals("basic1"))for(int index=0;index<groups.size();index++){
                    Group group=groups.get(index);if(group.compact)continue;
                    int highest=0;for(int value:totals[index])highest=Math.max(highest,value);
                    for(int column=0;column<group.columns();column++){
                        float left=group.x+column*group.cell,text=Math.min(10*layout.unit,digit);
                        String missing=(seen[index][column]?"":"≥")+misses[index][column];paint.setTextSize(text);
                        if(paint.measureText(missing)<=group.cell-2*layout.unit)center(canvas,missing,left,bottom+group.band*28*layout.unit,group.cell,14*layout.unit,text,seen[index][column]&&misses[index][column]==0?blue:ink,seen[index][column]&&misses[index][column]==0);
                        if(paint.measureText(String.valueOf(totals[index][column]))<=group.cell-2*layout.unit)center(canvas,String.valueOf(totals[index][column]),left,bottom+group.band*28*layout.unit+14*layout.unit,group.cell,14*layout.unit,text,highest>0&&totals[index][column]==highest?red:ink,highest>0&&totals[index][column]==highest);
                    }
                }
            }
        }
        // Short periods put the full period range of the page in the footer, since the rows show
        // only three digits.
        if(shorten)center(canvas,draws.get(start).period+"—"+draws.get(end-1).period+" · "+(window.page+1)+"/"+window.pages+"页",0,layout.height-layout.note,layout.width,layout.note,11*layout.unit,muted,false);
        else center(canvas,"第"+(window.page+1)+"/"+window.pages+"页 · 共"+draws.size()+"期",0,layout.height-layout.note,layout.width,layout.note,11*layout.unit,muted,false);
        canvas.restore();
    }

    /**
     * Each draw's numbers are split into bands rows of columns = ceil(size/bands), e.g. 20 numbers
     * in 2 bands give 10 columns; size is read from the first, oldest draw.
     */
    private void cards(Canvas canvas,List<Feed.Draw> draws,int start,int end,ChartLayout layout,float row,Catalog catalog){
        float unit=layout.unit;
        float periodWidth=recordPeriodWidth(catalog,layout.width,unit);
        float text=18*unit,top=layout.title+layout.head;
        boolean kl8=catalog.id.equals("kl8");
        int size=draws.get(0).numbers.size(),columns=(layout.bands+size-1)/layout.bands;
        // kl8 leaves a gap after every five columns, so gapTotal counts (columns-1)/5 gaps, e.g. 1
        // for 10 columns and 3 for 20.
        float bandHeight=row/layout.bands,gap=kl8?Math.min(12*unit,(layout.width-periodWidth)*.018F):0F;
        float gapTotal=(columns-1)/5*gap;
        float cell=(layout.width-periodWidth-gapTotal)/Math.max(1,columns);
        float numberSize=Math.min(Math.min((kl8?26:16)*unit,bandHeight*.7F),(cell-2*unit)/1.35F);
        // kl8 measures the widest of "01" to "80" at the nominal height and scales so that label
        // fits the cell less a reserved 45% (at least 3 units), clamped between 0.1 and 1 of
        // nominal.
        if(catalog.id.equals("kl8")){
            float nominalHeight=Math.min(26*unit,bandHeight*.7F);
            paint.setTypeface(Typeface.DEFAULT_BOLD);paint.setTextSize(nominalHeight);paint.setTextScaleX(1F);
            float keyWidth=0F;for(int value=1;value<=80;value++)
                keyWidth=Math.max(keyWidth,paint.measureText(String.format(Locale.US,"%02d",value)));
            float fixedCell=Math.max(3F*unit,0.45F*cell);
            numberSize=keyWidth>0F?nominalHeight*Math.min(1F,Math.max(0.1F,(cell-fixedCell)/keyWidth)):nominalHeight;
            text=Math.min(16*unit,numberSize*0.85F);
        }
        fill(canvas,0,layout.title,layout.width,layout.head,Color.rgb(237,242,246));
        center(canvas,"期号",0,layout.title,periodWidth,layout.head,text,ink,true);
        if(catalog.id.equals("kl8")){
            center(canvas,"20个开奖号码（从小到大）",periodWidth,layout.title,layout.width-periodWidth,layout.head,12*unit,ink,true);
        }else for(int i=0;i<size;i++){
            String header=catalog.id.equals("df61")&&i==6?"生肖":catalog.id.equals("sfc14")?"第"+(i+1)+"场":
                    catalog.kind.equals("balls")&&i>=catalog.count?catalog.id.equals("ssq")?"蓝球":catalog.id.equals("dlt")?"后"+(i-catalog.count+1):"特号":
                            "第"+(i+1)+"位";
            // Cells narrower than 38 units show only the position number.
            if(cell<38*unit)header=String.valueOf(i+1);
            center(canvas,header,periodWidth+i*cell,layout.title,cell,layout.head,Math.min(12*unit,cell/2.4F),ink,true);
        }
        // Every row is filled, but only rows with a draw get text, so a short last page keeps its
        // striping.
        for(int i=0;i<layout.rows;i++){
            float y=top+i*row;fill(canvas,0,y,layout.width,row,RecordAppearance.background(start+i));
            if(start+i<end){
                Feed.Draw draw=draws.get(start+i);center(canvas,draw.period,0,y,periodWidth,row,text,ink,false);
                for(int j=0;j<draw.numbers.size();j++){
                    String value=catalog.id.equals("df61")&&j==6?TraditionalChart.zodiac(Integer.parseInt(draw.numbers.get(j))):draw.numbers.get(j);
                    // Number j goes to column j % columns in band j / columns, shifted by one gap
                    // for each full five columns before it.
                    int column=j%columns;
                    center(canvas,value,column*cell+periodWidth+column/5*gap,y+(j/columns)*bandHeight,cell,bandHeight,numberSize,draw.colors.get(j).equals("blue")?blue:RecordAppearance.number(start+i),true);
                }
            }
        }
        for(int i=0;i<=layout.rows;i++){float y=top+i*row;line(canvas,0,y,layout.width,y,grid,unit);}
        // kl8 draws only every fifth line plus both edges, from below the header; the added half
        // gap centres each line in its gap.
        for(int i=0;i<=columns;i++)if(!kl8||i%5==0||i==columns)
            line(canvas,i*cell+periodWidth+Math.max(0,(i-1)/5)*gap+(i>0&&i<columns?gap/2:0),kl8?top:layout.title,
                    i*cell+periodWidth+Math.max(0,(i-1)/5)*gap+(i>0&&i<columns?gap/2:0),top+layout.body,grid,unit);
    }
}
