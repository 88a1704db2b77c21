/**
 * Holds one frame decoded from a byte stream: a tile list of Frame rectangles, an event list of
 * int arrays whose element 0 is a type code, and particle systems that type-10 events refer to by
 * slot. read parses either compact byte-sized or wide short-sized coordinates and registers sprite
 * frames and animated instances with SpriteResources as it goes. render then walks the events in
 * order under a translation to (x, y), applying clips and drawing sprites, instances, particle
 * systems and filled shapes, and finally restores the clip and the translation. copyWithSource
 * shares the decoded tiles, events and bounds with the original but gives the copy its own
 * particle systems, and getBounds lazily creates an OffscreenCanvas sized by the source Sprite.
 */
public final class FrameData {
   private int cellWidth;
   private int cellHeight;
   private Frame[] tiles;
   /**
    * One int array per event: index 0 holds the type, and the rest is laid out per type by read
    * and consumed by render, getSpriteFrames and hasInstanceEvent.
    */
   private int[][] events;
   /**
    * Created on demand by getBounds and dropped by clearBounds.
    */
   private OffscreenCanvas bounds;
   private Sprite source;
   private static final Frame[] EMPTY_TILES = new Frame[0];
   private static final ParticleSystem[] EMPTY_SYSTEMS = new ParticleSystem[0];
   private static final int[][] EMPTY_EVENTS = new int[0][];
   /**
    * Static scratch that SpriteResources.registerSprite fills with the frame id and flags; it is
    * shared by every instance, so read copies it out at once.
    */
   private static int[] slotAndFlags = new int[2];
   /**
    * Null until read meets the first type-10 event; slots fill from index 0, and render indexes it
    * with event[1].
    */
   private ParticleSystem[] systems;

   private FrameData() {
   }

   public final FrameData copyWithSource(Sprite newSource) {
      FrameData copy;
      (copy = new FrameData()).source = newSource;
      copy.bounds = this.bounds;
      copy.events = this.events;
      copy.tiles = this.tiles;
      copy.cellWidth = this.cellWidth;
      copy.cellHeight = this.cellHeight;
      // A source without particle systems leaves the copy's systems null as well.
      if (this.systems != null) {
         int sourceCount;
         if (this.systems == null) {
            sourceCount = 0;
         } else {
            int used = 0;

            for(int i = 0; i < this.systems.length; ++i) {
               if (this.systems[i] != null) {
                  ++used;
               }
            }

            sourceCount = used;
         }

         // read fills systems from slot 0 upward, so the non-null entries form a prefix and the
         // first sourceCount slots hold exactly the systems to clone.
         copy.systems = new ParticleSystem[sourceCount];

         // particle systems carry running state, so each copy gets its own
         for(int index = 0; index < sourceCount; ++index) {
            ParticleSystem original = this.systems[index];
            ParticleSystem clone;
            (clone = new ParticleSystem()).allocate(original.particles.length);
            clone.frames = new SpritePlayer[original.frames.length];

            for(int frame = 0; frame < original.frames.length; ++frame) {
               // Players are copied so that each clone advances its frames independently.
               clone.frames[frame] = original.frames[frame].copy();
            }

            clone.baseX = original.baseX;
            clone.baseY = original.baseY;
            clone.rangeX = original.rangeX;
            clone.rangeY = original.rangeY;
            clone.rate = original.rate;
            clone.limit = original.limit;
            clone.interval = original.interval;
            clone.lastSpawn = 0;
            clone.searchFromStart = original.searchFromStart;
            clone.randomFrame = original.randomFrame;
            clone.loopFrames = original.loopFrames;
            clone.useImageLength = original.useImageLength;
            clone.linearRotation = original.linearRotation;
            clone.angularSpeed = original.angularSpeed;
            clone.minLifetime = original.minLifetime;
            clone.maxLifetime = original.maxLifetime;
            clone.minStart = original.minStart;
            clone.maxStart = original.maxStart;
            clone.minBound = original.minBound;
            clone.maxBound = original.maxBound;
            clone.minAccel = original.minAccel;
            clone.maxAccel = original.maxAccel;
            clone.startAngle = original.startAngle;
            clone.endAngle = original.endAngle;
            clone.gravityX = original.gravityX;
            clone.gravityY = original.gravityY;
            copy.systems[index] = clone;
         }
      }

      return copy;
   }

   /**
    * With empty false, tiles and events stay null until read is called, and systems stays null
    * unless the data contains a type 10 event.
    */
   public FrameData(boolean empty, Sprite source) {
      if (empty) {
         this.tiles = EMPTY_TILES;
         this.systems = EMPTY_SYSTEMS;
         this.events = EMPTY_EVENTS;
      }

      this.source = source;
   }

   /**
    * Must run before render, findTile, getEvents, hasInstanceEvent or getSpriteFrames on an
    * instance built with empty false, because those use events or tiles directly.
    */
   public final void read(ByteBuffer buffer, boolean compact, boolean persistent) {
      if (compact) {
         // Compact data stores the cell size as unsigned bytes and wide data as signed shorts; the
         // same choice applies to every coordinate below.
         this.cellWidth = buffer.readUnsignedByte();
         this.cellHeight = buffer.readUnsignedByte();
      } else {
         this.cellWidth = buffer.readShort();
         this.cellHeight = buffer.readShort();
      }

      int tileCount;
      // The tile count is one unsigned byte, so there are at most 255 tiles.
      if ((tileCount = buffer.readUnsignedByte()) == 0) {
         this.tiles = EMPTY_TILES;
      } else {
         this.tiles = new Frame[tileCount];

         for(int i = 0; i < tileCount; ++i) {
            int tileId = buffer.readUnsignedByte();
            short x;
            short y;
            int width;
            int height;
            if (compact) {
               // Compact offsets are signed bytes, -128 to 127, while compact sizes are unsigned,
               // 0 to 255.
               x = buffer.readByte();
               y = buffer.readByte();
               width = buffer.readUnsignedByte();
               height = buffer.readUnsignedByte();
            } else {
               x = buffer.readShort();
               y = buffer.readShort();
               width = buffer.readShort();
               height = buffer.readShort();
            }

            this.tiles[i] = new Frame(x, y, width, height, tileId);
         }
      }

      short eventCount;
      // A zero count shares the static empty array, and the loop below then does nothing.
      if ((eventCount = buffer.readShort()) == 0) {
         this.events = EMPTY_EVENTS;
      } else {
         this.events = new int[eventCount][];
      }

      for(int i = 0; i < eventCount; ++i) {
         int[] event = null;
         int type;
         if ((type = buffer.readUnsignedByte()) == 1) {
            // sprite frame: position, frame reference and flip flags
            event = new int[5];
            if (compact) {
               event[1] = buffer.readByte();
               event[2] = buffer.readByte();
            } else {
               event[1] = buffer.readShort();
               event[2] = buffer.readShort();
            }

            int packed;
            // The high nibble plus one gives the span, and the low nibble is passed separately:
            // packed 0x23 yields span 3 and low value 3.
            int span = ((packed = buffer.readUnsignedByte()) >> 4) + 1;
            // Arguments are evaluated left to right, so the int is read before the byte, as the
            // stream requires. slotAndFlags is shared static scratch space, so both results must be
            // copied out before any other registration.
            SpriteResources.registerSprite(buffer.readInt(), buffer.readUnsignedByte(), packed & 15, span, persistent, slotAndFlags);
            // event[3] becomes the frame id that render passes to SpriteResources.getFrame, and
            // event[4] the flags whose bits 0 and 1 pick the draw transform.
            event[3] = slotAndFlags[0];
            event[4] = slotAndFlags[1];
         } else if (type == 9) {
            // animated sprite instance at a position
            event = new int[5];
            if (compact) {
               event[1] = buffer.readByte();
               event[2] = buffer.readByte();
            } else {
               event[1] = buffer.readShort();
               event[2] = buffer.readShort();
            }

            // One byte is skipped for this type, and event[3] stays 0.
            buffer.readUnsignedByte();
            // event[4] holds the instance id that render looks up with
            // SpriteResources.getInstance.
            event[4] = SpriteResources.acquireInstance(buffer.readInt(), persistent);
         } else if (type == 7) {
            // clip rectangle
            event = new int[5];
            if (compact) {
               event[1] = buffer.readByte();
               event[2] = buffer.readByte();
               event[3] = buffer.readUnsignedByte();
               event[4] = buffer.readUnsignedByte();
            } else {
               event[1] = buffer.readShort();
               event[2] = buffer.readShort();
               event[3] = buffer.readShort();
               event[4] = buffer.readShort();
            }
         } else if (type == 10) {
            // particle system; event[1] becomes its slot in systems
            short instanceCount;
            // Layout: event[1] is the systems slot, event[2] the instance count, and event[3]
            // onward one instance id per sprite; with 2 sprites the array has 5 entries.
            event = new int[(instanceCount = buffer.readShort()) + 3];
            event[2] = instanceCount;
            SpritePlayer[] players = new SpritePlayer[instanceCount];

            for(int j = 0; j < instanceCount; ++j) {
               int spriteId = buffer.readInt();
               int instance = SpriteResources.acquireInstance(spriteId, persistent);
               event[j + 3] = instance;
               players[j] = SpriteResources.getInstance(instance);
            }

            ParticleSystem system;
            if (compact) {
               byte baseX = buffer.readByte();
               byte baseY = buffer.readByte();
               int rangeX = buffer.readUnsignedByte();
               int rangeY = buffer.readUnsignedByte();
               system = new ParticleSystem(baseX, baseY, rangeX, rangeY);
            } else {
               short baseX = buffer.readShort();
               short baseY = buffer.readShort();
               short rangeX = buffer.readShort();
               short rangeY = buffer.readShort();
               system = new ParticleSystem(baseX, baseY, rangeX, rangeY);
            }

            // The players fetched above become the frames the system draws from.
            system.frames = players;
            // Each flag byte counts as true only when it equals 1, so any other nonzero value
            // reads as false.
            system.randomFrame = buffer.readByte() == 1;
            system.searchFromStart = buffer.readByte() == 1;
            system.linearRotation = buffer.readByte() == 1;
            system.loopFrames = buffer.readByte() == 1;
            system.useImageLength = buffer.readByte() == 1;
            system.rate = buffer.readShort();
            // The count read here sizes the particle pool.
            system.allocate(buffer.readShort());
            system.gravityX = buffer.readShort();
            system.gravityY = buffer.readShort();
            system.minAccel = buffer.readShort();
            system.maxAccel = buffer.readShort();
            system.startAngle = buffer.readShort();
            system.endAngle = buffer.readShort();
            system.angularSpeed = buffer.readShort();
            system.minStart = buffer.readShort();
            system.maxStart = buffer.readShort();
            system.minBound = buffer.readShort();
            system.maxBound = buffer.readShort();
            system.minLifetime = buffer.readInt();
            system.maxLifetime = buffer.readInt();
            system.limit = buffer.readInt();
            system.interval = buffer.readInt();
            if (this.systems == null) {
               // Sized to the events still to read, counting this one, which bounds how many
               // type-10 events can follow: with 10 events and the first system at index 4 there
               // are 6 slots.
               this.systems = new ParticleSystem[eventCount - i];
            }

            // Takes the first free slot; since slots fill in order, it equals the number of
            // systems already read.
            for(int slot = 0; slot < this.systems.length; ++slot) {
               if (this.systems[slot] == null) {
                  this.systems[slot] = system;
                  event[1] = slot;
                  break;
               }
            }
         } else {
            // filled shape: color, then four coordinates or a point list
            int color = buffer.readInt();
            boolean polygon = false;
            int stride = 2;
            // Types 6 and 8 carry a point list, with 2 values per point for type 6 and 6 for type
            // 8; every other type stores four values at event[2..5].
            if (type != 8 && type != 6) {
               event = new int[6];
            } else {
               if (type == 8) {
                  stride = 6;
               }

               polygon = true;
            }

            if (compact) {
               if (polygon) {
                  int pointCount = buffer.readUnsignedByte();
                  // A type 6 shape with 3 points needs 3 + 3*2 = 9 entries: type, color, count,
                  // then the six values.
                  event = new int[3 + pointCount * stride];
                  event[2] = pointCount;
                  int valueCount = pointCount * stride;

                  for(int j = 0; j < valueCount; ++j) {
                     event[j + 3] = buffer.readByte();
                  }
               } else {
                  event[2] = buffer.readByte();
                  event[3] = buffer.readByte();
                  // In compact form only type 4 reads its last two values as signed; other
                  // four-value shapes read them as unsigned sizes.
                  if (type == 4) {
                     event[4] = buffer.readByte();
                     event[5] = buffer.readByte();
                  } else {
                     event[4] = buffer.readUnsignedByte();
                     event[5] = buffer.readUnsignedByte();
                  }
               }
            } else {
               // Wide form reads every value as a short, into event[2..5] for four-value shapes or
               // from event[3] onward for point lists.
               int valueCount = 4;
               int start = 2;
               if (polygon) {
                  int pointCount = buffer.readUnsignedByte();
                  event = new int[3 + pointCount * stride];
                  event[2] = pointCount;
                  start = 3;
                  valueCount = pointCount * stride;
               }

               for(int j = 0; j < valueCount; ++j) {
                  event[start + j] = buffer.readShort();
               }
            }

            // Color is stored only now because point-list shapes allocate their array inside the
            // branches above.
            event[1] = color;
         }

         event[0] = type;
         this.events[i] = event;
      }

   }

   public final void render(int x, int y, int time) {
      int clipSaved = 0;
      int savedClipX = 0;
      int savedClipY = 0;
      int savedClipWidth = 0;
      int savedClipHeight = 0;
      Renderer renderer;
      // Everything drawn below is placed relative to (x, y); clip rectangles and instance
      // positions also add x and y themselves.
      int oldTranslationX = (renderer = MainCanvas.getRenderer()).getTranslationX();
      int oldTranslationY = renderer.getTranslationY();
      renderer.setTranslation(x, y);
      int count = this.events.length;

      for(int i = 0; i < count; ++i) {
         int[] event;
         int type;
         if ((type = (event = this.events[i])[0]) == 1) {
            int drawX = event[1];
            int drawY = event[2];
            int frameId = event[3];
            OffscreenCanvas image = SpriteResources.getFrame(frameId);
            int flags = event[4];
            int transform = 0;
            // Flag bits 0 and 1 map directly onto transform bits 0 and 1.
            if ((flags & 1) != 0) {
               transform = 1;
            }

            if ((flags & 2) != 0) {
               transform |= 2;
            }

            renderer.drawSprite(image, drawX, drawY, transform, 20);
         } else if (type == 7) {
            // remember the original clip once so it can be restored afterwards
            if (clipSaved == 0) {
               clipSaved = 1;
               savedClipX = renderer.getClipX();
               savedClipY = renderer.getClipY();
               savedClipWidth = renderer.getClipWidth();
               savedClipHeight = renderer.getClipHeight();
            } else {
               // A later clip starts again from the saved original instead of from the region left
               // by the previous clip event.
               renderer.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
            }

            renderer.clipRect(event[1] + x, event[2] + y, event[3], event[4]);
         } else if (type == 9) {
            int drawX = event[1] + x;
            int drawY = event[2] + y;
            int instanceId = event[4];
            SpritePlayer player = SpriteResources.getInstance(instanceId);
            // The sprite box starts at drawX - pivotX with width getBoxWidth, and at drawY - pivotY
            // with height getBoxHeight. The strict comparisons skip a sprite that only touches the
            // clip edge.
            Sprite frameSet = player.getFrameSet();
            // draw only if the sprite overlaps the current clip
            if (drawX - frameSet.getPivotX() + frameSet.getBoxWidth() > renderer.getClipX() && drawY - frameSet.getPivotY() + frameSet.getBoxHeight() > renderer.getClipY() && drawX - frameSet.getPivotX() < renderer.getClipX() + renderer.getClipWidth() && drawY - frameSet.getPivotY() < renderer.getClipY() + renderer.getClipHeight()) {
               // The player is moved to time just before drawing, so instances outside the clip
               // are not advanced.
               player.seekFrame(time);
               player.drawAt(drawX, drawY);
            }
         } else if (type == 10) {
            int slot = event[1];
            ParticleSystem system;
            // With loopFrames the system is updated at the frame offset and drawn at the origin;
            // otherwise it is updated at the origin and drawn at the offset.
            if ((system = this.systems[slot]).loopFrames) {
               system.update(time, x, y);
               system.render(0, 0);
            } else {
               system.update(time, 0, 0);
               system.render(x, y);
            }
         } else {
            renderer.setFillColor(event[1]);
            if (type == 4) {
               renderer.drawLine(event[2], event[3], event[4], event[5]);
            } else if (type == 2) {
               renderer.fillRect(event[2], event[3], event[4], event[5]);
            } else if (type == 6) {
               renderer.fillPolygon(event, 3, event[2]);
            } else {
               // Every remaining type, including 8, is filled as a curved path starting at event[3]
               // with event[2] nodes.
               renderer.fillPath(event, 3, event[2]);
            }
         }
      }

      // The original clip is restored only if some clip event changed it.
      if (clipSaved != 0) {
         renderer.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
      }

      renderer.setTranslation(oldTranslationX, oldTranslationY);
   }

   /**
    * Searches from the end, so among tiles with the same id the last one read wins; returns null
    * when none matches.
    */
   public final Frame findTile(int tileId) {
      int index = this.tiles.length;

      while(--index >= 0) {
         if (this.tiles[index].tileId == tileId) {
            return this.tiles[index];
         }
      }

      return null;
   }

   /**
    * Returns the internal array itself, so changes made by a caller affect later rendering.
    */
   public final int[][] getEvents() {
      return this.events;
   }

   public final OffscreenCanvas getBounds() {
      if (this.bounds == null) {
         // Copies made before this runs keep their own null bounds, while copies made after share
         // this canvas.
         int width = this.source.getBoundsWidth();
         int height = this.source.getBoundsHeight();
         this.bounds = new OffscreenCanvas(width, height);
      }

      return this.bounds;
   }

   /**
    * True if any event is an animated instance, type 9.
    */
   public final boolean hasInstanceEvent() {
      int[][] list;
      int index = (list = this.events).length;

      while(--index >= 0) {
         if (list[index][0] == 9) {
            return true;
         }
      }

      return false;
   }

   public final void clearBounds() {
      if (this.bounds != null) {
         this.bounds = null;
      }

   }

   // fills the array with the frames of sprite events and returns how many there are
   public final int getSpriteFrames(OffscreenCanvas[] frames) {
      int found = 0;
      int capacity = frames.length;

      for(int i = 0; i < this.events.length; ++i) {
         int[] event;
         if ((event = this.events[i])[0] == 1) {
            // Counting goes on past the array's capacity, so a result larger than frames.length
            // tells the caller how many frames did not fit.
            if (found < capacity) {
               frames[found] = SpriteResources.getFrame(event[3]);
            }

            ++found;
         }
      }

      return found;
   }
}
