/*
 * Draws and drives a TV home screen on a fixed 1280×720 canvas: a sidebar rail, a featured "hero"
 * title with two buttons, a search box, and lanes of poster cards that scroll vertically. Catalog
 * data comes from one of three paths (demo placeholders or M3U, a prepared library read on a
 * worker, or per-section network loads) and every path ends in refresh(), which debounces into a
 * background rebuild of lanes followed by apply() on the UI thread. apply() keeps the user's lane
 * and card where possible, then changed() retargets the scroll, updates the accessibility text,
 * requests artwork and redraws. Key presses and touch gestures both mutate the same focus state
 * (zone, nav, focusArea, row, column, heroAction) and finish through changed().
 */
package tv.firstwave.player;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class HomeScreen extends View {
  /**
   * Focus areas inside the content zone; up and down move SEARCH ↔ HERO ↔ ROWS.
   */
  static final int HERO=0,ROWS=1,SEARCH=2;
  /**
   * Layout values in design units; lane r sits at ROW_START + r·ROW_PITCH, so lane 2 starts at 401
   * + 478 = 879.
   */
  static final float CONTENT_TOP=112f,ROW_START=401f,ROW_PITCH=239f;
  static final int BACKGROUND=0xff151719,SURFACE=0xff202326,PANEL=0xff292d30,INK=0xfff4f3ed;
  static final int MUTED=0xffa6aaa9,GOLD=0xfff0e175;
  final MainActivity activity; final ArtworkCache art; final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
  /**
   * artworkBounds is reused by image() for each bitmap draw.
   */
  final TextPaint textPaint=new TextPaint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);final RectF artworkBounds=new RectF();final NavigationMotion motion=new NavigationMotion(this,252,100,24);
  final Handler handler=new Handler(Looper.getMainLooper());
  /**
   * Held in a field so refresh() can cancel the same pending instance with removeCallbacks.
   */
  final Runnable rebuild=this::rebuild;
  /**
   * scope adds the active profile to the account so a cached preview is only reused for the same
   * account and profile; previewKind keys the on-disk preview per profile.
   */
  final String account,scope,previewKind;
  List<HomeCatalog.Lane> lanes=new ArrayList<>();
  /**
   * zone 0 is the sidebar and 1 the content; nav indexes SidebarLayout.LABELS and starts on entry
   * 1, which Enter maps to enterHome(). revision identifies the latest background build;
   * heroAction 0 is the primary hero button and 1 the browse button.
   */
  int zone=0,nav=1,row,column,focusArea=HERO,revision,heroAction;
  /**
   * rowOffset is the scroll actually drawn; targetOffset is where the current animation is
   * heading.
   */
  float rowOffset,targetOffset;float touchX,touchY;ValueAnimator scrollAnimation;
  /**
   * building marks a build in flight so only one runs at a time; dirty records a refresh that
   * arrived meanwhile so it is replayed afterwards.
   */
  boolean building,dirty;
  /**
   * disposed is volatile because worker tasks read it off the UI thread. featuredKey keeps the
   * hero on the same title across rebuilds.
   */
  boolean fetching,preparedHome;volatile boolean disposed;String featuredKey="",notice="Loading your Home…";
  /**
   * A single worker thread runs preview reads, prepared loads and lane builds one after another.
   */
  final java.util.concurrent.ExecutorService worker=CatalogLoader.pool(1);
  final java.util.Map<String,JSONArray[]>preparedCatalogs=new java.util.HashMap<>();
  /**
   * waiting holds sections whose network load has not answered yet; failed holds sections whose
   * latest load failed, which drives the notice text.
   */
  final java.util.Set<String>waiting=new java.util.HashSet<>(),failed=new java.util.HashSet<>();
  /**
   * The account key is "demo" in demo mode, otherwise host and username joined by a colon.
   */
  HomeScreen(MainActivity activity){super(activity);this.activity=activity;account=activity.demo?"demo":activity.host+":"+activity.username;scope=account+"|"+activity.profiles.active;previewKind="home-preview:"+activity.profiles.active;art=new ArtworkCache(activity);setFocusable(true);setFocusableInTouchMode(true);activity.refreshSidebarBranding();}
  /**
   * The cached preview is restored only while no lanes exist, so a reload never replaces lanes
   * already on screen with older data.
   */
  void load(){if(disposed)return;if(!activity.prefs.getBoolean("playlistEnabled",true)){notice="Your playlist is disabled. Enable it in Settings → Playlists.";invalidate();return;}if(lanes.isEmpty())restorePreview();
    if(activity.demo||activity.isM3u()){
      // Demo mode fills each section not yet in the catalogs with five placeholder items, stored
      // as a two-slot array whose first slot is empty and whose second holds the items; a
      // JSONException stops adding items for that section.
      if(activity.demo)for(String kind:CatalogLoader.SECTIONS)if(!activity.catalogs.containsKey(kind)){JSONArray array=new JSONArray();for(int id=1;id<=5;id++)try{array.put(new JSONObject().put("name",kind+" preview "+id).put("stream_id",id).put("series_id",id).put("category_id","1"));}catch(JSONException ignored){break;}activity.catalogs.put(kind,new JSONArray[]{new JSONArray(),array});}
      refresh();return;
    }
    // A prepared library, when active, replaces the per-section network loads entirely.
    if(activity.prepared!=null&&activity.prepared.active()){loadPrepared();return;}
    // All enabled sections are marked waiting before any load starts, so a callback that answers
    // early cannot see an empty set and clear fetching too soon.
    fetching=true;for(String kind:CatalogLoader.SECTIONS)if(XtreamOptions.enabled(activity,kind))waiting.add(kind);
    for(String kind:CatalogLoader.SECTIONS)if(XtreamOptions.enabled(activity,kind))activity.catalogLoader.load(kind,new CatalogLoader.Callback(){
      // Each answer clears the section from waiting, and fetching stays true until the last one
      // arrives; refresh() coalesces the burst of answers.
      public void ready(JSONArray[]catalog){if(disposed)return;waiting.remove(kind);failed.remove(kind);fetching=!waiting.isEmpty();refresh();}
      public void failed(){if(disposed)return;waiting.remove(kind);failed.add(kind);fetching=!waiting.isEmpty();refresh();}
    });
    // Recomputed here in case every callback already ran, or no section is enabled.
    fetching=!waiting.isEmpty();refresh();
  }
  /**
   * The generation captured at start lets results be dropped when the activity's generation has
   * moved on. On failure the prepared source is reported failed and load() runs again, so it can
   * take the network path when the prepared source no longer reports active.
   */
  void loadPrepared(){fetching=true;preparedHome=true;notice="Updating your library…";int generation=activity.generation;worker.execute(()->{java.util.Map<String,JSONArray[]>catalogs=new java.util.HashMap<>();try{for(String kind:CatalogLoader.SECTIONS){if(disposed)return;if(XtreamOptions.enabled(activity,kind))catalogs.put(kind,activity.prepared.home(kind));}activity.ui(()->{if(disposed||generation!=activity.generation)return;preparedCatalogs.clear();preparedCatalogs.putAll(catalogs);fetching=false;refresh();});}
    catch(Exception error){activity.ui(()->{if(disposed||generation!=activity.generation)return;preparedHome=false;activity.prepared.failed();load();});}});}
  /**
   * A preview held in memory for this scope is applied at once; otherwise the cached entry is
   * decoded and built on the worker, and applied only if no lanes have appeared since, so a
   * fresher build is never overwritten.
   */
  void restorePreview(){if(scope.equals(activity.homePreviewScope)&&!activity.homePreview.isEmpty()){apply(HomeCatalog.build(account,activity.homePreview,activity.prefs,(section,item)->XtreamOptions.includes(activity,section)&&activity.allowed(section,item)));return;}SharedPreferences prefs=activity.prefs;worker.execute(()->{ProviderCache.Entry entry=activity.providerCache.readEntry(account,previewKind,Long.MAX_VALUE);if(disposed||entry==null)return;Map<String,JSONArray[]>catalogs=HomeCatalog.decode(entry.value);List<HomeCatalog.Lane>built=HomeCatalog.build(account,catalogs,prefs,(section,item)->XtreamOptions.includes(activity,section)&&activity.allowed(section,item));activity.ui(()->{if(!disposed&&lanes.isEmpty()){activity.homePreviewScope=scope;activity.homePreview=catalogs;apply(built);}});});}
  /**
   * Posting with a 16 ms delay after removing any pending copy merges several refresh calls inside
   * that window into a single rebuild.
   */
  void refresh(){if(disposed)return;dirty=true;handler.removeCallbacks(rebuild);handler.postDelayed(rebuild,16);}
  /**
   * Works on a copy of the catalogs, filling sections missing from them with the stored preview
   * and dropping disabled ones. An empty result is applied directly; otherwise the build runs on
   * the worker and its result is applied only if revision is unchanged, then the snapshot is saved
   * as the new preview in memory and on disk. A refresh that came in during the build is replayed
   * once building is cleared.
   */
  void rebuild(){if(disposed||building)return;dirty=false;java.util.Map<String,JSONArray[]>catalogs=new java.util.HashMap<>(preparedHome?preparedCatalogs:activity.catalogs);if(scope.equals(activity.homePreviewScope))for(java.util.Map.Entry<String,JSONArray[]>entry:activity.homePreview.entrySet())catalogs.putIfAbsent(entry.getKey(),entry.getValue());catalogs.keySet().removeIf(kind->!XtreamOptions.enabled(activity,kind));if(catalogs.isEmpty()){apply(java.util.Collections.emptyList());return;}int current=++revision;SharedPreferences prefs=activity.prefs;building=true;worker.execute(()->{List<HomeCatalog.Lane>built=HomeCatalog.build(account,catalogs,prefs,(section,item)->XtreamOptions.includes(activity,section)&&activity.allowed(section,item));if(disposed)return;Map<String,JSONArray[]>save=HomeCatalog.snapshot(built);activity.ui(()->{if(disposed||current!=revision)return;building=false;activity.homePreviewScope=scope;activity.homePreview=save;apply(built);if(dirty)refresh();});if(!disposed)activity.providerCache.write(account,previewKind,HomeCatalog.encode(save));});}
  /**
   * Focus survives a rebuild by matching the previous lane title and card key. Example: if the
   * focused lane "Movies" moves from index 1 to 3, row becomes 3, and column follows the same card
   * key if it is still present. With no lanes, focus in ROWS falls back to HERO.
   */
  void apply(List<HomeCatalog.Lane>items){String oldTitle=lanes.isEmpty()?"":lanes.get(row).title,oldCard=selected()==null?"":selected().key;lanes=items;row=Math.min(row,Math.max(0,lanes.size()-1));for(int i=0;i<lanes.size();i++)if(lanes.get(i).title.equals(oldTitle)){row=i;break;}column=lanes.isEmpty()?0:Math.min(column,lanes.get(row).cards.size()-1);if(lanes.isEmpty()&&focusArea==ROWS)focusArea=HERO;if(!lanes.isEmpty())for(int i=0;i<lanes.get(row).cards.size();i++)if(lanes.get(row).cards.get(i).key.equals(oldCard)){column=i;break;}
    notice=fetching?"Updating your library…":failed.isEmpty()?"Choose something to watch":"Some sections could not refresh. Press Menu to try again.";changed();}
  HomeCatalog.Card selected(){return lanes.isEmpty()?null:lanes.get(row).cards.get(column);}
  /**
   * Picks the hero in priority order: the first card of "Continue watching"; otherwise the
   * previously featured card if it still exists; otherwise the first card whose _kind is vod, then
   * series, then live. featuredKey is updated as a side effect, and cleared when nothing matches.
   */
  HomeCatalog.Card featured(){for(HomeCatalog.Lane lane:lanes)if(lane.title.equals("Continue watching")&&!lane.cards.isEmpty()){featuredKey=lane.cards.get(0).key;return lane.cards.get(0);}if(!featuredKey.isEmpty())for(HomeCatalog.Lane lane:lanes)for(HomeCatalog.Card card:lane.cards)if(card.key.equals(featuredKey))return card;for(String kind:new String[]{"vod","series","live"})for(HomeCatalog.Lane lane:lanes)for(HomeCatalog.Card card:lane.cards)if(kind.equals(card.item.optString("_kind"))){featuredKey=card.key;return card;}featuredKey="";return null;}
  /**
   * The hero buttons act on the featured card; in the lanes they act on the focused card.
   */
  HomeCatalog.Card actionCard(){return focusArea==ROWS?selected():featured();}
  /**
   * Scrolls so the focused lane sits near the top; row 1 gives 401 + 239 − 140 = 500, row 0 gives
   * 261. The sidebar, hero and search all scroll back to 0.
   */
  float desiredOffset(){return zone==1&&focusArea==ROWS?Math.max(0,ROW_START+row*ROW_PITCH-140):0;}
  /**
   * Animates over 180 ms toward the new target, cancelling any running animation first; before
   * layout, or with animators disabled, the offset jumps. The content description is rebuilt to
   * speak the current focus for accessibility services.
   */
  void changed(){float target=desiredOffset();if(targetOffset!=target){targetOffset=target;if(scrollAnimation!=null)scrollAnimation.cancel();if(isLaidOut()&&ValueAnimator.areAnimatorsEnabled()){scrollAnimation=ValueAnimator.ofFloat(rowOffset,target);scrollAnimation.setDuration(180);scrollAnimation.setInterpolator(new DecelerateInterpolator());scrollAnimation.addUpdateListener(animated->{rowOffset=(Float)animated.getAnimatedValue();invalidate();});scrollAnimation.start();}else rowOffset=target;}HomeCatalog.Card card=actionCard();setContentDescription(zone==0?SidebarLayout.LABELS[nav]:focusArea==SEARCH?"Search your movies, shows and live TV":card==null?notice:focusArea==HERO?card.item.optString("name")+". "+(heroAction==0?primaryLabel(card):browseLabel(card)):lanes.get(row).title+". "+card.item.optString("name")+". Press OK to open. Press Menu for options.");requestArtwork();invalidate();}
  /**
   * Requests the hero image (a 960×540 backdrop, or the poster when there is none) plus posters
   * for at most two lanes from the focused one, using the same five-card window that onDraw shows.
   */
  void requestArtwork(){HomeCatalog.Card featured=featured();if(featured!=null){String image=backdrop(featured);if(!image.isEmpty())art.request(image,960,540,this::artworkReady);else art.request(poster(featured),this::artworkReady);}int firstRow=zone==1&&focusArea==ROWS?row:0;for(int r=firstRow;r<Math.min(lanes.size(),firstRow+2);r++){List<HomeCatalog.Card>cards=lanes.get(r).cards;int first=r==row?Math.max(0,column-3):0;for(int c=first;c<Math.min(cards.size(),first+5);c++)art.request(poster(cards.get(c)),this::artworkReady);}}
  /**
   * Requests again after each arrival so the visible set is asked for with the latest focus.
   */
  void artworkReady(){if(!disposed){invalidate();requestArtwork();}}
  /**
   * optString returns the fallback only when the key is absent, so a present but empty stream_icon
   * is used as is.
   */
  String poster(HomeCatalog.Card card){return card.item.optString("stream_icon",card.item.optString("cover",""));}
  /**
   * A backdrop array yields its first entry; a plain string counts only when it is an http or
   * https URL, otherwise an empty string means "no backdrop".
   */
  String backdrop(HomeCatalog.Card card){JSONArray images=card.item.optJSONArray("backdrop_path");if(images!=null)return images.optString(0);String value=card.item.optString("backdrop_path",card.item.optString("backdrop",""));return value.startsWith("https://")||value.startsWith("http://")?value:"";}
  void rectangle(Canvas canvas,float x,float y,float width,float height,int color){paint.setStyle(Paint.Style.FILL);paint.setColor(color);canvas.drawRoundRect(x,y,x+width,y+height,10,10,paint);}
  void text(Canvas canvas,String value,float x,float y,int size,int color,float width){text(canvas,value,x,y,size,color,width,false);}
  /**
   * Text is cut with an ellipsis to fit the width; the width is kept at least 1.
   */
  void text(Canvas canvas,String value,float x,float y,int size,int color,float width,boolean medium){textPaint.setColor(color);textPaint.setTextSize(size);textPaint.setTypeface(Typeface.create(medium?"sans-serif-medium":"sans-serif",Typeface.NORMAL));canvas.drawText(TextUtils.ellipsize(value,textPaint,Math.max(1,width),TextUtils.TruncateAt.END).toString(),x,y,textPaint);}
  /**
   * Lays text out over up to the given number of lines, ellipsizing the last, and draws it with
   * its top at y.
   */
  void paragraph(Canvas canvas,String value,float x,float y,float width,int size,int lines,int color,boolean medium){textPaint.setTextSize(size);textPaint.setColor(color);textPaint.setTypeface(Typeface.create(medium?"sans-serif-medium":"sans-serif",Typeface.NORMAL));StaticLayout layout=StaticLayout.Builder.obtain(value,0,value.length(),textPaint,Math.max(1,(int)width)).setMaxLines(lines).setEllipsize(TextUtils.TruncateAt.END).setIncludePad(false).build();canvas.save();canvas.translate(x,y);layout.draw(canvas);canvas.restore();}
  /**
   * Resets the paint to fill afterwards so later fills are not drawn as outlines.
   */
  void outline(Canvas canvas,float x,float y,float width,float height,int color){paint.setColor(color);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(2);canvas.drawRoundRect(x,y,x+width,y+height,10,10,paint);paint.setStyle(Paint.Style.FILL);}
  /**
   * fill scales to cover the target (cropped by the clip), otherwise to fit inside it, centered.
   * Example: a 200×300 bitmap fitting 100×140 uses min(0.5, 0.467) = 0.467, giving about 93×140.
   */
  void image(Canvas canvas,Bitmap bitmap,RectF target,boolean fill){if(bitmap==null)return;float scale=fill?Math.max(target.width()/bitmap.getWidth(),target.height()/bitmap.getHeight()):Math.min(target.width()/bitmap.getWidth(),target.height()/bitmap.getHeight());float iw=bitmap.getWidth()*scale,ih=bitmap.getHeight()*scale;canvas.save();canvas.clipRect(target);artworkBounds.set(target.centerX()-iw/2,target.centerY()-ih/2,target.centerX()+iw/2,target.centerY()+ih/2);paint.setColor(0xffffffff);canvas.drawBitmap(bitmap,null,artworkBounds,paint);canvas.restore();}
  String kind(HomeCatalog.Card card){String kind=card.item.optString("_kind");return kind.equals("live")?"Live TV":kind.equals("series")?"Series":"Movie";}
  /**
   * Live items always open live TV; otherwise any saved progress offers resume, and everything
   * else opens details.
   */
  String primaryLabel(HomeCatalog.Card card){if(card==null)return"Open TV";if(card.item.optString("_kind").equals("live"))return"Open live TV";if(card.resume>0)return card.item.optString("_kind").equals("series")?"Continue series":"Resume movie";return"View details";}
  String browseLabel(HomeCatalog.Card card){if(card==null)return"Browse movies";String kind=card.item.optString("_kind");return kind.equals("live")?"Open TV guide":kind.equals("series")?"Browse shows":"Browse movies";}
  /**
   * Maps a card's kind to the section name that switchSection receives from the browse button.
   */
  String browseSection(HomeCatalog.Card card){if(card==null)return"Movies";String kind=card.item.optString("_kind");return kind.equals("live")?"TV":kind.equals("series")?"Shows":"Movies";}
  /**
   * Buttons are 42 units tall; focus fills them gold and adds an outline 3 units outside.
   */
  void button(Canvas canvas,String label,float x,float y,float width,boolean focused,boolean primary){rectangle(canvas,x,y,width,42,focused?GOLD:primary?0xff3a3a2e:PANEL);if(focused)outline(canvas,x-3,y-3,width+6,48,GOLD);text(canvas,label,x+16,y+27,17,focused?BACKGROUND:INK,width-32,true);}
  /**
   * The hero panel is 256 units tall and clipped to rounded corners. A backdrop fills the right
   * 68%, or a poster is fitted into the right 27%, under a gradient that keeps the text side
   * opaque. The year falls back to the first four digits of a release date. Remaining time rounds
   * up; duration 5,400,000 with resume 1,500,000 gives 3,900,000 / 60,000 = 65 min left. HTML tags
   * and runs of whitespace are stripped from the summary.
   */
  void drawHero(Canvas canvas,float left,float width){HomeCatalog.Card card=featured();rectangle(canvas,left,CONTENT_TOP,width,256,SURFACE);canvas.save();Path clip=new Path();clip.addRoundRect(new RectF(left,CONTENT_TOP,left+width,CONTENT_TOP+256),10,10,Path.Direction.CW);canvas.clipPath(clip);if(card!=null){String image=backdrop(card);Bitmap artwork=image.isEmpty()?null:art.get(image,960,540);if(artwork!=null)image(canvas,artwork,new RectF(left+width*0.32f,CONTENT_TOP,left+width,CONTENT_TOP+256),true);else{Bitmap poster=art.get(poster(card));if(poster!=null)image(canvas,poster,new RectF(left+width*0.73f,CONTENT_TOP,left+width-10,CONTENT_TOP+256),false);}paint.setShader(new LinearGradient(left+width*0.28f,0,left+width,0,new int[]{SURFACE,0xf5202326,0x33202326},new float[]{0,0.28f,1},Shader.TileMode.CLAMP));canvas.drawRect(left,CONTENT_TOP,left+width,CONTENT_TOP+256,paint);paint.setShader(null);text(canvas,card.resume>0?"PICK UP WHERE YOU LEFT OFF":"FROM YOUR PLAYLIST",left+24,143,12,GOLD,width*0.67f,true);paragraph(canvas,card.item.optString("name","Your next watch"),left+24,160,width*0.68f,31,2,INK,true);List<String> facts=new ArrayList<>();facts.add(kind(card));String year=card.item.optString("year");if(year.isEmpty()){String release=card.item.optString("releaseDate",card.item.optString("release_date",""));if(release.matches("[0-9]{4}.*"))year=release.substring(0,4);}if(!year.isEmpty())facts.add(year);String rating=card.item.optString("rating");if(!rating.isEmpty()&&!rating.equals("0")&&!rating.equals("null"))facts.add("Rating "+rating);if(card.resume>0&&card.duration>card.resume)facts.add((long)Math.ceil((card.duration-card.resume)/60000.0)+" min left");text(canvas,String.join("  ·  ",facts),left+24,249,16,MUTED,width*0.67f);String summary=card.item.optString("plot",card.item.optString("description",""));if(!summary.isEmpty())text(canvas,summary.replaceAll("<[^>]+>"," ").replaceAll("\\s+"," ").trim(),left+24,281,16,MUTED,width*0.68f);}else{text(canvas,fetching?"YOUR LIBRARY IS ON ITS WAY":"MAKE YOURSELF AT HOME",left+24,145,12,GOLD,width-48,true);text(canvas,"Find your next watch.",left+24,201,34,INK,width-48,true);paragraph(canvas,fetching?"Your saved titles appear as each section is ready.":"Open a library to start watching. Your favorites and progress will appear here.",left+24,225,width*0.70f,18,2,MUTED,false);}button(canvas,primaryLabel(card),left+24,306,185,zone==1&&focusArea==HERO&&heroAction==0,true);button(canvas,browseLabel(card),left+224,306,185,zone==1&&focusArea==HERO&&heroAction==1,false);canvas.restore();}
  /**
   * The progress bar fills resume/duration of the poster width, capped at 1, and is only drawn
   * when both values are positive.
   */
  void drawCard(Canvas canvas,HomeCatalog.Card card,float x,float y,float width,boolean focused){rectangle(canvas,x,y,width,191,PANEL);canvas.save();Path clip=new Path();clip.addRoundRect(new RectF(x,y,x+width,y+140),8,8,Path.Direction.CW);canvas.clipPath(clip);Bitmap poster=art.get(poster(card));if(poster!=null)image(canvas,poster,new RectF(x,y,x+width,y+140),false);else text(canvas,kind(card),x+14,y+83,20,MUTED,width-28,true);canvas.restore();text(canvas,card.item.optString("name"),x+10,y+163,16,INK,width-20,true);text(canvas,card.resume>0?card.duration>card.resume?(long)Math.ceil((card.duration-card.resume)/60000.0)+" min left":"Continue watching":kind(card),x+10,y+183,12,MUTED,width-20);if(card.resume>0&&card.duration>0){rectangle(canvas,x+8,y+134,width-16,3,0xff555a59);rectangle(canvas,x+8,y+134,(width-16)*Math.min(1,(float)card.resume/card.duration),3,GOLD);}if(focused)outline(canvas,x-3,y-3,width+6,197,GOLD);}
  /**
   * Everything is drawn in 1280×720 design units scaled to the view size. The rail width comes
   * from motion, which is told whether the sidebar has focus; labels appear only once the rail is
   * wider than 140.
   */
  @Override protected void onDraw(Canvas canvas){super.onDraw(canvas);motion.update(zone==0?0:1);canvas.save();canvas.scale(getWidth()/1280f,getHeight()/720f);canvas.drawColor(BACKGROUND);rectangle(canvas,0,0,motion.rail,720,SURFACE);activity.sidebarBranding.draw(canvas,motion.rail);for(int i=0;i<SidebarLayout.LABELS.length;i++){float y=SidebarLayout.centerY(i);boolean current=zone==0&&nav==i;if(current)rectangle(canvas,9,y-25,motion.rail-18,48,GOLD);int color=current?BACKGROUND:i==1?GOLD:MUTED;SidebarLayout.icon(canvas,i,35,y,color,paint);if(motion.rail>140)text(canvas,SidebarLayout.LABELS[i],65,y+7,20,current?BACKGROUND:INK,146);}float contentLeft=motion.left;float contentWidth=1252f-contentLeft;
    text(canvas,"YOUR SIDEKICK",contentLeft,37,12,GOLD,contentWidth-244,true);text(canvas,"Welcome home, "+activity.profiles.name()+".",contentLeft,72,27,INK,contentWidth-250,true);boolean searchFocused=zone==1&&focusArea==SEARCH;rectangle(canvas,1044,26,208,46,searchFocused?GOLD:PANEL);SidebarLayout.icon(canvas,0,1067,48,searchFocused?BACKGROUND:INK,paint);text(canvas,"Search your library",1089,54,16,searchFocused?BACKGROUND:INK,150,true);if(searchFocused)outline(canvas,1041,23,214,52,GOLD);
    // Lanes outside the clipped band are skipped. The focused lane shows five cards starting three
    // before the focus, so column 6 shows cards 3 to 7; other lanes start at 0. Five cards share
    // the width minus four 14-unit gaps (56).
    canvas.save();canvas.clipRect(contentLeft-4,CONTENT_TOP,1264,680);canvas.translate(0,-rowOffset);drawHero(canvas,contentLeft,contentWidth);if(lanes.isEmpty())text(canvas,notice,contentLeft,419,16,MUTED,contentWidth);for(int r=0;r<lanes.size();r++){float rowY=ROW_START+r*ROW_PITCH;if(rowY-rowOffset>680||rowY+218-rowOffset<CONTENT_TOP)continue;HomeCatalog.Lane lane=lanes.get(r);text(canvas,lane.title,contentLeft,rowY,22,INK,contentWidth-90,true);text(canvas,Integer.toString(lane.cards.size())+" titles",1164,rowY,12,MUTED,88);int first=r==row?Math.max(0,column-3):0;float cardWidth=(contentWidth-56)/5;for(int c=first;c<Math.min(lane.cards.size(),first+5);c++)drawCard(canvas,lane.cards.get(c),contentLeft+(c-first)*(cardWidth+14),rowY+19,cardWidth,zone==1&&focusArea==ROWS&&r==row&&column==c);}canvas.restore();String help=zone==0?"Choose a section  ·  → Explore Home":focusArea==HERO?"OK Select  ·  ↓ Your library  ·  ↑ Search  ·  Back Menu":focusArea==SEARCH?"OK Search  ·  ↓ Featured title  ·  Back Menu":"OK Open  ·  Menu Options  ·  ↑ Back to featured  ·  Back Menu";text(canvas,help,contentLeft,704,13,MUTED,contentWidth);canvas.restore();}
  /**
   * Back first returns focus to the sidebar; only from there does it fall through to the default
   * handling.
   */
  boolean back(){if(zone>0){zone=0;changed();return true;}return false;}
  void enterHome(){zone=1;focusArea=HERO;heroAction=0;}
  /**
   * From the hero, resume is requested when the card has progress; from a lane, only when that
   * lane is "Continue watching". With no card the TV section opens.
   */
  void activate(){if(focusArea==SEARCH){new GlobalSearch(activity).show();return;}HomeCatalog.Card card=actionCard();if(focusArea==HERO&&heroAction==1){activity.switchSection(browseSection(card));return;}if(card!=null)activity.openHomeItem(card.item,focusArea==HERO?card.resume>0:lanes.get(row).title.equals("Continue watching"));else activity.switchSection("TV");}
  /**
   * With nothing to act on, Menu reloads. Removing a favorite saves a copy of the set to
   * preferences; adding goes through activity.favorite.
   */
  void options(){HomeCatalog.Card card=actionCard();if(card==null){load();return;}new AlertDialog.Builder(activity).setTitle(card.item.optString("name")).setItems(new String[]{activity.favorites.contains(card.key)?"Remove from My list":"Add to My list","Refresh Home"},(dialog,item)->{if(item==0){if(activity.favorites.remove(card.key))activity.prefs.edit().putStringSet("favorites",new HashSet<>(activity.favorites)).apply();else activity.favorite(card.item);refresh();}else load();}).show();}
  /**
   * Every branch that handles a key falls through to changed() and returns true. Left at the first
   * card or first hero button returns to the sidebar. Moving between lanes keeps the column,
   * clamped to the new lane's card count. Enter in the sidebar maps nav 0 to search, 7 to
   * settings, 5 to recordings, 1 to Home, and any other entry to its section.
   */
  @Override public boolean onKeyDown(int key,KeyEvent event){if(key==KeyEvent.KEYCODE_BACK)return back()||super.onKeyDown(key,event);if(key==KeyEvent.KEYCODE_DPAD_LEFT){if(zone==1&&focusArea==ROWS&&column>0)column--;else if(zone==1&&focusArea==HERO&&heroAction>0)heroAction--;else zone=0;}else if(key==KeyEvent.KEYCODE_DPAD_RIGHT){if(zone==0)enterHome();else if(focusArea==ROWS&&!lanes.isEmpty())column=Math.min(column+1,lanes.get(row).cards.size()-1);else if(focusArea==HERO)heroAction=1;}else if(key==KeyEvent.KEYCODE_DPAD_UP||key==KeyEvent.KEYCODE_DPAD_DOWN){int direction=key==KeyEvent.KEYCODE_DPAD_DOWN?1:-1;if(zone==0)nav=Math.max(0,Math.min(SidebarLayout.LABELS.length-1,nav+direction));else if(direction>0){if(focusArea==SEARCH)focusArea=HERO;else if(focusArea==HERO&&!lanes.isEmpty()){focusArea=ROWS;row=column=0;}else if(focusArea==ROWS&&!lanes.isEmpty()){row=Math.min(lanes.size()-1,row+1);column=Math.min(column,lanes.get(row).cards.size()-1);}}else if(focusArea==HERO)focusArea=SEARCH;else if(focusArea==ROWS){if(row==0)focusArea=HERO;else{row--;column=Math.min(column,lanes.get(row).cards.size()-1);}} }else if(key==KeyEvent.KEYCODE_MENU)options();else if(key==KeyEvent.KEYCODE_DPAD_CENTER||key==KeyEvent.KEYCODE_ENTER){if(zone==0){if(nav==0)new GlobalSearch(activity).show();else if(nav==7)activity.settings();else if(nav==5)activity.recordings();else if(nav==1)enterHome();else activity.switchSection(SidebarLayout.section(nav));}else activate();}else return super.onKeyDown(key,event);changed();return true;}
  @Override public boolean performClick(){super.performClick();return true;}
  /**
   * Coordinates are converted to design units. Movement over 45 units is a swipe: mostly vertical
   * swipes become up or down (swiping up moves down), horizontal ones move cards only in the
   * lanes. Taps hit sidebar entries within 28 units of their center, the search box, the hero (the
   * browse button when x is past left + 215), or a card. Example: y = 500 with no scroll gives
   * content 500, lane 0, 99 units in, past the 19-unit title band, so it counts as a card tap.
   */
  @Override public boolean onTouchEvent(MotionEvent event){float x=event.getX()*1280f/getWidth(),y=event.getY()*720f/getHeight();if(event.getAction()==MotionEvent.ACTION_DOWN){touchX=x;touchY=y;return true;}if(event.getAction()!=MotionEvent.ACTION_UP)return true;float dx=x-touchX,dy=y-touchY;if(Math.abs(dx)>45||Math.abs(dy)>45){zone=1;if(Math.abs(dy)>Math.abs(dx))onKeyDown(dy<0?KeyEvent.KEYCODE_DPAD_DOWN:KeyEvent.KEYCODE_DPAD_UP,new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_UNKNOWN));else if(focusArea==ROWS)onKeyDown(dx<0?KeyEvent.KEYCODE_DPAD_RIGHT:KeyEvent.KEYCODE_DPAD_LEFT,new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_UNKNOWN));return true;}performClick();requestFocus();if(x<motion.rail){for(int i=0;i<SidebarLayout.LABELS.length;i++)if(Math.abs(y-SidebarLayout.centerY(i))<28){zone=0;nav=i;return onKeyDown(KeyEvent.KEYCODE_ENTER,new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_UNKNOWN));}return true;}zone=1;if(x>=1044&&y>=26&&y<=72){focusArea=SEARCH;activate();return true;}float content=y+rowOffset;if(y>=CONTENT_TOP&&content<ROW_START){focusArea=HERO;heroAction=x>motion.left+215?1:0;activate();return true;}int hit=(int)Math.floor((content-ROW_START)/ROW_PITCH);if(hit<0||hit>=lanes.size()||content-(ROW_START+hit*ROW_PITCH)<19)return true;float cardWidth=(1252f-motion.left-56)/5,local=x-motion.left;int visible=(int)(local/(cardWidth+14));int first=hit==row?Math.max(0,column-3):0;if(visible>=0&&visible<5&&first+visible<lanes.get(hit).cards.size()){row=hit;column=first+visible;focusArea=ROWS;changed();activate();}return true;}
  /**
   * Bumping revision makes any pending build result ignored; the worker is shut down and the
   * artwork cache closed.
   */
  void dispose(){if(scrollAnimation!=null)scrollAnimation.cancel();disposed=true;revision++;handler.removeCallbacksAndMessages(null);worker.shutdownNow();art.close();}
}
