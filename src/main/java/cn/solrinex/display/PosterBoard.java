/*
 * Renders one of two full-screen views onto an Android canvas: a paged grid of the latest lottery
 * results taken from a Feed, or a rotating poster image. draw shrinks the canvas by 1/scale and
 * works in the enlarged coordinate space, then either hands off to poster or lays out result cells
 * from a TodayLayout. Poster images come from bundled assets listed at construction or from
 * PosterImages uploads. The decoded bitmap for each style is cached together with the key of the
 * image it holds, so a file is decoded again only when the rotation moves to another image. All
 * drawing helpers share one Paint and set the properties they need before drawing.
 */
package cn.solrinex.display;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class PosterBoard {
 private final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
 /**
  * loaded holds one decoded bitmap per style, and loadedFrame holds the custom/ or builtin/ key of
  * the image that bitmap came from; assets maps each style to its sorted bundled file names.
  */
 private final Context context;private final Map<String,Bitmap>loaded=new HashMap<String,Bitmap>();private final Map<String,String>loadedFrame=new HashMap<String,String>();private final Map<String,List<String>>assets=new HashMap<String,List<String>>();
 /**
  * startedAt anchors the poster rotation, so the first image in the list shows when the board is
  * created.
  */
 private final long startedAt=System.currentTimeMillis();private final int ivory=Color.rgb(239,247,255),muted=Color.rgb(159,184,208),cyan=Color.rgb(72,222,237);
 /**
  * Each style key gets the names in posters-original shaped like public-<digits>.jpg or .png,
  * sorted as strings; if listing fails, that style keeps an empty list, which poster shows as the
  * upload prompt.
  */
 PosterBoard(Context context){this.context=context;for(String key:new String[]{"sport","welfare"}){List<String>files=new ArrayList<String>();try{for(String name:context.getAssets().list("posters-original"))if(name.matches("public-[0-9]+\\.(jpg|png)"))files.add(name);}catch(Exception ignored){}Collections.sort(files);assets.put(key,files);}}
 /**
  * Index of the 30-second slot at this time, wrapping over count; negative time counts as zero,
  * and a count below 1 gives 0. For example, 95000 ms with 3 frames is slot 3, which wraps to 0.
  */
 static int frame(long millis,int count){return count<1?0:(int)((Math.max(0,millis)/30000L)%count);}
 /**
  * True when swapping the artwork's sides would match the view's aspect ratio better by more than
  * 0.05 in log terms; turning negates the log ratio, hence view+art. For a 1920×1080 view and
  * 1080×1920 art, the sum is 0 and the difference is about 1.15, so it returns true.
  */
 static boolean turnArtwork(float viewW,float viewH,int artW,int artH){
  double view=Math.log(viewW/viewH),art=Math.log((double)artW/artH);
  return Math.abs(view+art)+0.05<Math.abs(view-art);
 }
 private void box(Canvas c,float left,float top,float w,float h,int color){p.setColor(color);c.drawRect(left,top,left+w,top+h,p);}
 private void line(Canvas c,float x1,float y1,float x2,float y2,int color,float width){p.setColor(color);p.setStrokeWidth(width);c.drawLine(x1,y1,x2,y2,p);}
 /**
  * Cuts one character at a time until the string plus an ellipsis fits width, so an over-wide
  * string ends in the ellipsis even if every character has been cut.
  */
 private void text(Canvas c,String value,float x,float y,float size,float width,int color,boolean bold){p.setTypeface(bold?Typeface.DEFAULT_BOLD:Typeface.DEFAULT);p.setTextSize(size);p.setColor(color);if(p.measureText(value)>width){while(value.length()>0&&p.measureText(value+"…")>width)value=value.substring(0,value.length()-1);value+="…";}c.drawText(value,x,y,p);}
 static int pages(float width,float height){return new TodayLayout(width,height).pages;}
 private int blend(int a,int b,float amount){float reverse=1-amount;return Color.rgb((int)(Color.red(a)*reverse+Color.red(b)*amount),(int)(Color.green(a)*reverse+Color.green(b)*amount),(int)(Color.blue(a)*reverse+Color.blue(b)*amount));}
 /**
  * Measures with the same size and typeface that text will use, so the offset centres the string;
  * a string wider than width gets offset 0 and is then truncated by text.
  */
 private void center(Canvas c,String value,float x,float y,float size,float width,int color,boolean bold){p.setTextSize(size);p.setTypeface(bold?Typeface.DEFAULT_BOLD:Typeface.DEFAULT);text(c,value,x+Math.max(0,(width-p.measureText(value))/2),y,size,width,color,bold);}
 /**
  * Draws a shadow 2 px lower, then 28 concentric circles from the dark to the light tone that
  * shrink to 42% of the radius and drift up-left, then a translucent highlight, and finally the
  * label centred vertically by half of ascent plus descent.
  */
 private void ball(Canvas c,String value,float x,float y,float size,float fontSize,boolean blue){p.setColor(Color.rgb(226,211,204));c.drawCircle(x,y+2,size/2+1,p);int dark=blue?Color.rgb(10,86,151):Color.rgb(143,8,29),light=blue?Color.rgb(65,177,231):Color.rgb(244,90,96),steps=28;for(int i=0;i<steps;i++){float ratio=i/(float)(steps-1);p.setColor(blend(dark,light,ratio));c.drawCircle(x-size*0.08f*ratio,y-size*0.13f*ratio,(size/2)*(1f-0.58f*ratio),p);}p.setColor(Color.argb(100,255,255,255));c.drawCircle(x-size*0.17f,y-size*0.23f,size*0.10f,p);p.setTypeface(Typeface.DEFAULT_BOLD);p.setTextSize(fontSize);p.setColor(Color.WHITE);c.drawText(value,x-p.measureText(value)/2,y-(p.ascent()+p.descent())/2,p);}

 /** Draws at the size multiplied by scale, with the canvas scaled down by 1/scale. */
 void draw(Canvas c,float w,float h,String view,Feed feed,float scale,int page){draw(c,w,h,view,feed,scale,page,new DisplayConfig(),"latest");}
 /**
  * Sizes are multiplied by scale while the canvas is shrunk by the same factor, so the output
  * keeps its size but layout and text measurement run at the higher resolution. Both exit paths
  * restore the canvas saved here.
  */
 void draw(Canvas c,float w,float h,String view,Feed feed,float scale,int page,DisplayConfig config,String source){
  c.save();c.scale(1f/scale,1f/scale);w*=scale;h*=scale;
  if(!view.equals("drawposter")){poster(c,w,h,view,config,source);c.restore();return;}
  TodayLayout layout=new TodayLayout(w,h);
  final float unit=layout.unit;
  float pad=layout.pad,header=layout.header;
  int ink=Color.rgb(39,30,31),soft=Color.rgb(114,100,100),gold=Color.rgb(255,221,137);
  box(c,0,0,w,h,Color.rgb(158,10,34));
  // The header gradient is 48 strips, each one pixel taller than its step, so rounding leaves no
  // gaps between strips.
  for(int i=0;i<48;i++){float y=i*header/48;box(c,0,y,w,header/48+1,blend(Color.rgb(192,20,44),Color.rgb(132,5,30),i/47f));}p.setColor(Color.argb(32,255,220,140));c.drawCircle(w*0.92f,header*0.25f,header*0.75f,p);c.drawCircle(w*0.10f,header*0.85f,header*0.6f,p);line(c,pad,header-7*unit,w-pad,header-7*unit,gold,1.1f*unit);
  // The side labels appear only when the scaled width exceeds 650.
  if(w>650){text(c,"体育彩票",pad+10*unit,40*unit,20*unit,w*0.23f,gold,true);text(c,"福利彩票",w*0.79f,40*unit,20*unit,w*0.2f-pad,gold,true);}center(c,"最新开奖结果",w*0.23f,56*unit,32*unit,w*0.54f,gold,true);
  float cardX=9*unit,cardY=header,cardW=w-18*unit,cardH=h-header-9*unit;box(c,cardX,cardY,cardW,cardH,Color.rgb(255,253,250));
  String[] codes={"dlt","ssq","qxc","qlc","pl3","fc3d","pl5","kl8"};
  int cols=layout.columns,rows=layout.rows,perPage=layout.capacity;
  // The requested page is clamped into range before its first game index is taken; with capacity 4
  // and 2 pages, page 5 starts at index 4.
  int first=Math.min(Math.max(0,page),layout.pages-1)*perPage;float columnGap=layout.gap,cellWidth=layout.cellWidth,cellHeight=layout.cellHeight,ballSize=layout.diameter;
  for(int index=first;index<Math.min(codes.length,first+perPage);index++){
   // With no feed, or no latest draw for the game, the cell shows only its name and the no-data
   // message.
   Feed.Game game=feed==null?null:HistoryDisplay.chartGame(feed.get(codes[index]));Catalog item=Catalog.get(codes[index]);
   int pageIndex=index-first,col=pageIndex%cols,row=pageIndex/cols;float left=pad+col*(cellWidth+columnGap),top=header+row*cellHeight;
   if(row>0)line(c,left+10*unit,top-2*unit,left+cellWidth-10*unit,top-2*unit,Color.rgb(237,226,220),.7f*unit);
   text(c,item.name.replace("全国",""),left+10*unit,top+26*unit,24*unit,cellWidth*.34f,ink,true);
   if(game==null||game.latest==null){text(c,"暂无开奖数据",left+10*unit,top+60*unit,14*unit,cellWidth-26*unit,soft,false);continue;}
   // Cells at least 450 wide fit the date on the title line; narrower cells put it below, which
   // also moves the balls down from 42 to 51 units.
   Feed.Draw latest=game.latest;boolean full=cellWidth>=450;
   text(c,"第"+latest.period+"期",left+cellWidth*.36f,top+26*unit,16*unit,.62f*cellWidth-13*unit,ink,true);
   String day=latest.time.length()>=10?latest.time.substring(0,10):latest.time;day+=feed.demo?" · 演示数据":"";
   text(c,day,full?left+cellWidth*.66f:left+10*unit,full?top+26*unit:top+46*unit,12*unit,full?cellWidth*.33f:cellWidth-26*unit,soft,false);
   int count=latest.numbers.size();float ballY=top+(full?42:51)*unit;
   // Up to ten balls split the width into at least seven slots, capped at 62 units and at cell
   // height minus 72. For example, a 400-wide cell at unit 1 with 7 balls gives (400-26-18)/7 ≈
   // 50.9. More than ten balls use the layout diameter.
   float adaptiveSize=count>10?ballSize:Math.min(62*unit,Math.min((cellWidth-26*unit-3*unit*(count-1))/Math.max(7,count),cellHeight-72*unit));
   // Balls wrap to a new row after every tenth, with 3-unit horizontal and 4-unit vertical gaps;
   // the label size follows the layout diameter, not the adaptive size, and only the colour blue
   // picks the blue tones.
   for(int i=0;i<count;i++){int groupRow=i/10,groupColumn=i%10;float centerX=left+13*unit+adaptiveSize/2f+groupColumn*(adaptiveSize+3*unit),centerY=ballY+groupRow*(adaptiveSize+4*unit)+adaptiveSize/2f;ball(c,latest.numbers.get(i),centerX,centerY,adaptiveSize,ballSize*.56f,latest.colors.get(i).equals("blue"));}
   // The text from the false call is kept when it fits the cell; otherwise the call is repeated
   // with true. The third argument changes every 8 seconds.
   String details=SalesText.details(latest,false,System.currentTimeMillis()/8000);p.setTypeface(Typeface.DEFAULT);p.setTextSize(11*unit);if(p.measureText(details)>cellWidth-26*unit)details=SalesText.details(latest,true,System.currentTimeMillis()/8000);text(c,details,left+10*unit,top+cellHeight-5*unit,11*unit,cellWidth-26*unit,soft,false);
  }
  String notice=feed!=null&&feed.demo?"演示数据，不代表真实开奖结果":"开奖数据仅供参考，开奖结果及奖金以发行机构公告为准";center(c,notice,pad,h-16*unit,11*unit,w-pad*2,soft,false);
  if(layout.pages>1)text(c,"第"+(first/perPage+1)+"/"+layout.pages+"页",w-90*unit,header-18*unit,11*unit,unit*80,gold,false);
  c.restore();
 }

 private void poster(Canvas canvas,float width,float height,String view,DisplayConfig config,String source){
  // sportposter picks the sport assets and every other view uses welfare; source poster-custom
  // switches to uploaded images.
  String style=view.equals("sportposter")?"sport":"welfare";boolean custom=source.equals("poster-custom");
  PosterImages uploaded=new PosterImages(context);List<String>images=new ArrayList<String>();
  if(custom)images.addAll(uploaded.names());else images.addAll(assets.get(style));
  box(canvas,0,0,width,height,Color.BLACK);
  if(images.isEmpty()){center(canvas,"请通过手机扫码设置上传图片",0,height/2,Math.min(24,width/18),width,muted,false);return;}
  // The image advances every posterSeconds since construction; with 10 seconds, 35 s elapsed and 4
  // images, the index is 3.
  String name=images.get((int)((Math.max(0,System.currentTimeMillis()-startedAt)/(config.posterSeconds*1000L))%images.size()));
  String key=(custom?"custom/":"builtin/")+name;
  // The old bitmap is dropped and the new key recorded before decoding, so a failed decode leaves
  // nothing to draw and is not retried until the rotation moves on.
  if(!key.equals(loadedFrame.get(style))){
   loaded.remove(style);loadedFrame.put(style,key);
   try{BitmapFactory.Options bounds=new BitmapFactory.Options();bounds.inJustDecodeBounds=true;InputStream input=custom?uploaded.open(name):context.getAssets().open("posters-original/"+name);try{BitmapFactory.decodeStream(input,null,bounds);}finally{input.close();}
    // The sample size doubles until the longer side fits within 2048 pixels; a 5000-pixel side
    // goes through 1, 2 and 4, giving 1250. The stream is opened again because the bounds pass
    // consumed the first one.
    bounds.inSampleSize=1;while(Math.max(bounds.outWidth,bounds.outHeight)/bounds.inSampleSize>2048)bounds.inSampleSize*=2;bounds.inJustDecodeBounds=false;InputStream second=custom?uploaded.open(name):context.getAssets().open("posters-original/"+name);try{loaded.put(style,BitmapFactory.decodeStream(second,null,bounds));}finally{second.close();}}catch(Exception ignored){}
  }
  Bitmap bitmap=loaded.get(style);if(bitmap==null)return;
  canvas.clipRect(0,0,width,height);canvas.save();
  // Moving the origin to the far corner first makes the 180-degree turn spin the image about the
  // centre.
  if(config.posterDirection.equals("inverted")){canvas.translate(width,height);canvas.rotate(180);}
  // Bundled posters keep cover when it is configured and otherwise use fill; uploaded posters use
  // the configured fit unchanged.
  String fit=config.posterFit;if(!custom&&fit.equals("cover"))fit="cover";else if(!custom)fit="fill";RectF target=destination(width,height,bitmap.getWidth(),bitmap.getHeight(),fit);
  p.setColor(Color.WHITE);canvas.drawBitmap(bitmap,null,target,p);canvas.restore();
 }

 /**
  * fill stretches to the whole area; cover scales by the larger ratio so the image covers the area
  * and is cropped; any other value scales by the smaller ratio so the whole image fits. For a
  * 500×500 image in 1000×500, cover gives 1000×1000 at top -250, and the smaller ratio gives
  * 500×500 at left 250.
  */
 static RectF destination(float width,float height,int sourceWidth,int sourceHeight,String fit){
  if(fit.equals("fill"))return new RectF(0,0,width,height);
  float scale=fit.equals("cover")?Math.max(width/sourceWidth,height/sourceHeight):Math.min(width/sourceWidth,height/sourceHeight);
  float drawWidth=sourceWidth*scale,drawHeight=sourceHeight*scale;
  return new RectF((width-drawWidth)/2,(height-drawHeight)/2,(width+drawWidth)/2,(height+drawHeight)/2);
 }
}
