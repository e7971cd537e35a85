/*
 * Keeps uploaded poster images as files in a custom-posters folder under the app's files
 * directory. add checks an upload's size, leading bytes, pixel dimensions and the stored count,
 * then writes it under a random 32-hex name. add, remove and list answer with a JSON summary of
 * the stored images. Every public method is synchronized on the instance, and file accepts only
 * names of the generated shape.
 */
package cn.solrinex.display;

import android.content.Context;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class PosterImages {
 static final int MAX_COUNT=20,MAX_BYTES=4*1024*1024;
 private final File directory;PosterImages(Context context){directory=new File(context.getFilesDir(),"custom-posters");}
 /**
  * Only names matching the generated pattern are listed, which leaves out .tmp files from
  * unfinished writes; a missing directory gives an empty list.
  */
 synchronized List<String> names(){List<String>result=new ArrayList<String>();String[]items=directory.list();if(items!=null)for(String item:items)if(item.matches("[a-f0-9]{32}\\.(png|jpg)"))result.add(item);Collections.sort(result);return result;}
 synchronized String list()throws Exception{JSONArray images=new JSONArray();for(String name:names())images.put(new JSONObject().put("id",name).put("bytes",file(name).length()));return new JSONObject().put("images",images).toString();}
 private File file(String name)throws IOException{if(!name.matches("[a-f0-9]{32}\\.(png|jpg)"))throw new IOException("图片编号无效");return new File(directory,name);}
 synchronized InputStream open(String name)throws IOException{return new FileInputStream(file(name));}
 /**
  * Files over MAX_BYTES are refused before reading; the rest are copied in 8 KB chunks.
  */
 synchronized byte[]bytes(String name)throws IOException{if(file(name).length()>MAX_BYTES)throw new IOException("图片过大");ByteArrayOutputStream out=new ByteArrayOutputStream();InputStream in=open(name);try{byte[]buffer=new byte[8192];int count;while((count=in.read(buffer))!=-1)out.write(buffer,0,count);}finally{in.close();}return out.toByteArray();}

 synchronized String add(byte[]data)throws Exception{
  if(data.length==0||data.length>MAX_BYTES)throw new IOException("每张图片最大4MB");
  // PNG is recognised by its first four signature bytes and JPEG by its FF D8 FF start.
  boolean png=data.length>8&&data[0]==(byte)137&&data[1]=='P'&&data[2]=='N'&&data[3]=='G';
  boolean jpeg=data.length>3&&(data[0]&0xff)==255&&(data[1]&0xff)==216&&(data[2]&0xff)==255;
  if(!png&&!jpeg)throw new IOException("仅支持JPG、PNG图片");
  BitmapFactory.Options bounds=new BitmapFactory.Options();bounds.inJustDecodeBounds=true;BitmapFactory.decodeStream(new ByteArrayInputStream(data),null,bounds);
  // When decoding fails the dimensions are left below 1, so unreadable data is refused here too;
  // each side is capped at 12000 and the area at 24 million pixels.
  if(bounds.outWidth<1||bounds.outHeight<1||bounds.outWidth>12000||bounds.outHeight>12000||(long)bounds.outWidth*bounds.outHeight>24_000_000L)throw new IOException("图片无效或分辨率过大（最大2400万像素）");
  if(names().size()>=MAX_COUNT)throw new IOException("最多保存"+MAX_COUNT+"张图片，请先删除旧图片");
  if(!directory.isDirectory()&&!directory.mkdirs())throw new IOException("无法创建图片目录");
  // A UUID without dashes is 32 lowercase hex digits, which matches the name pattern that file
  // requires.
  String name=UUID.randomUUID().toString().replace("-","")+(png?".png":".jpg");File output=file(name),temporary=new File(directory,name+".tmp");
  // The data is synced to a temporary file and then renamed, so the listed name appears only once
  // its content is complete; the finally removes any leftover temporary file.
  try{FileOutputStream out=new FileOutputStream(temporary);try{out.write(data);out.getFD().sync();}finally{out.close();}if(!temporary.renameTo(output))throw new IOException("图片保存失败");}finally{temporary.delete();}
  return list();
 }

 /**
  * A name with no file is not an error; in both cases the current list is returned.
  */
 synchronized String remove(String name)throws Exception{File image=file(name);if(image.exists()&&!image.delete())throw new IOException("图片删除失败");return list();}
}
