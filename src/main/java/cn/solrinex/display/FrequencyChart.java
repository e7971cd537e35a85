/*
 * Draws a paged table of per-number draw statistics onto a canvas. draw() scales a 1280×720
 * reference sheet to fit, and drawPaper() builds a Trend, orders the numbers, and paints the
 * title, header, bar rows, grid and footer. Both methods reuse one Paint, so each drawing step
 * sets its own color, size and stroke first. rows() must yield the same row count as drawPaper so
 * callers can page through the table correctly.
 */
package cn.solrinex.display;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

final class FrequencyChart {
    private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);

    /**
     * The height minus 104, divided by 26 and truncated, never below 1; a 720 sheet gives
     * (720-104)/26 = 23.7, so 23 rows.
     */
    static int rows(float height){ return Math.max(1,(int)((height-108f+4f)/26f)); }
    // Row count for the unscaled paper height that draw() will use.
    static int rows(float width,float height){ return rows(height/Math.max(1f,Math.min(width/1280f,height/720f))); }
    /**
     * Text starting with a digit or "≥" is drawn bold, so values and ranks stand out from labels
     * and headers.
     */
    private void text(Canvas canvas,String text,float x,float y,float size,int color){ paint.setColor(color);paint.setTextSize(size);
        paint.setTypeface((!text.isEmpty()&&(Character.isDigit(text.charAt(0))||text.charAt(0)=='≥'))?Typeface.DEFAULT_BOLD:Typeface.DEFAULT); canvas.drawText(text,x,y,paint);}
    void draw(Canvas canvas,Feed.Game game,Catalog catalog,String mode,int section,int page,float width,float height){
        // Scale is never below 1, so a small canvas is drawn at its real size; 1920×1080 gives 1.5
        // and a 1280×720 sheet.
        float scale=Math.max(1,Math.min(width/1280f,height/720f));
        canvas.save();canvas.scale(scale,scale);
        drawPaper(canvas,game,catalog,mode,section,page,width/scale,height/scale,scale);
        canvas.restore();
    }
    private void drawPaper(Canvas canvas,Feed.Game game,Catalog catalog,String mode,int section,int page,float width,float height,float scale){
        paint.setColor(Color.WHITE);canvas.drawRect(0,0,width,height,paint);
        // Title size is width/23 clamped to 11..18; a 1280 sheet gives 55.6, clamped to 18.
        float title=Math.max(11,Math.min(18,width/23f));
        String suffix=ArchiveDisplay.discontinued(catalog.id)?" · 历史":"";
        text(canvas,catalog.name+suffix+" · "+ChartFormats.label(mode),10,24,title,Color.rgb(31,41,55));
        // latest is the index of the last loaded draw; the current omissions and the known flags
        // are read at that index.
        Trend stats=new Trend(catalog,game,section);int latest=stats.draws.size()-1;
        String periods="已载入"+stats.draws.size()+"期";
        text(canvas,catalog.sectionName(section)+" · "+periods,10,45,12,Color.rgb(91,101,114));
        // Entries are indices into the frequency array; the number shown is stats.min plus the
        // index.
        List<Integer> numbers=new ArrayList<>();for(int i=0;i<stats.frequencies.length;i++)numbers.add(i);
        final int[] counts=stats.frequencies;final int[] omissions=stats.omissions[latest];
        // Both modes sort descending, by count or by current omission, and break ties by ascending
        // index; other modes keep index order.
        if(mode.equals("hotcold")||mode.equals("omission")){final boolean hot=mode.equals("hotcold");
            Collections.sort(numbers,new Comparator<Integer>(){public int compare(Integer a,Integer b){
                int value=hot?counts[b]-counts[a]:omissions[b]-omissions[a];
                return value==0?a-b:value;}});}
        int rows=rows(height);int start=page*rows;
        // A page past the end falls back to the first page; for 80 numbers and 23 rows, page 4
        // starts at 92 and is reset to 0.
        if(start>=numbers.size())start=0;int end=Math.min(numbers.size(),start+rows);float gap=10,startY=74,bottom=28,column=(width-gap*2)/4;
        float rowHeight=Math.max(1,(height-startY-bottom)/rows);boolean omission=mode.equals("omission");
        boolean hotCold=mode.equals("hotcold");String[] header=omission?new String[]{"号码","当前遗漏","遗漏长度","窗口最长"}:
            new String[]{hotCold?"排名 · 号码":"号码","出现次数",hotCold?"冷热分布":"频次分布","当前遗漏"};
        // The maximum starts at 1, which avoids division by zero, and covers every number, so bar
        // lengths stay comparable across pages.
        int maximum=1;for(int value:numbers)maximum=Math.max(maximum,omission?omissions[value]:counts[value]);
        for(int i=0;i<4;i++)text(canvas,header[i],gap+i*column,67,Math.min(12,column/4),Color.rgb(91,101,114));
        for(int row=start;row<end;row++){int number=numbers.get(row);int windowOmission=stats.maxOmissions[number];
            boolean overflow=stats.maxLowerBounds[number];
            // A "≥" prefix marks a current omission that is not exactly known and is only a lower
            // bound.
            String current=(stats.known[latest][number]?"":"≥")+omissions[number];
            // In hot/cold mode the rank is the position in the full sorted list, so it keeps
            // counting across pages.
            String primary=hotCold?(row+1)+" · "+(stats.min+number):String.valueOf(stats.min+number);
            String secondary=omission?current:String.valueOf(counts[number]);
            String tertiary=omission?(overflow?"≥":"")+windowOmission:current;
            String[] values={primary,secondary,"",tertiary};int relative=row-start;float top=startY+relative*rowHeight;
            paint.setColor(relative%2==0?Color.WHITE:Color.rgb(246,247,249));canvas.drawRect(0,top,width,top+rowHeight,paint);
            // The bar fills the empty third column in proportion to the maximum; with a 315
            // column, count 30 and maximum 60, it is 295×30/60 = 147.5.
            float available=column-gap*2;float barWidth=available*(omission?omissions[number]:counts[number])/maximum;
            paint.setColor(omission?Color.rgb(233,180,86):(hotCold?Color.rgb(201,67,82):Color.rgb(60,118,186)));
            paint.setStrokeWidth(1);canvas.drawLine(gap+2*column,top+rowHeight*0.5f,gap+2*column+barWidth,top+rowHeight*0.5f,paint);
            for(int i=0;i<4;i++)text(canvas,values[i],gap+i*column,top+rowHeight*0.67f,14,i==1?Color.rgb(35,87,164):Color.rgb(31,41,55));
        }
        paint.setColor(Color.rgb(159,173,188));paint.setStrokeWidth(1);
        // Every row line is drawn, including those below the last filled row of a short page.
        for(int row=0;row<=rows;row++)ChartGrid.line(canvas,paint,0,startY+row*rowHeight,width,startY+row*rowHeight,Color.rgb(159,173,188),scale,1);
        for(int column2=1;column2<4;column2++){float lineX=column2*column+5;ChartGrid.line(canvas,paint,lineX,52,lineX,startY+rows*rowHeight,Color.rgb(159,173,188),scale,1);}
        text(canvas,"第"+(page+1)+"页 · ≥为下限 · 最长仅指窗口",10,height-12,11,Color.rgb(91,101,114));
    }
}
