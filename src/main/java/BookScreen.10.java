public final class BookScreen implements Screen {

    private void moveUnits() {
        // No unit moves while state 6 or 12 is in subState 0 with actionCounters[0] at 0, 8 or 9,
        // or in any of the listed subStates.
        if((state==6||state==12)&&subState==0&&(actionCounters[0]==0||actionCounters[0]==9||actionCounters[0]==8)) {

        }else
            if((state==6||state==12)&&(subState==9||subState==1||subState==3||subState==10||subState==4||subState==6||subState==7||subState==11||subState==12||subState==13)){

            }else{
                int j=GameData.extraBytes[mapIndex];
                // unitIdx indexes the three-slot per-unit arrays (hitFlags, heldIds, heldCounts,
                // facingLeft, animFrame3), so one map's range in extraBytes may hold at most three
                // units.
                int unitIdx=0;
                while(j<GameData.extraBytes[mapIndex+1]){
                    if(!(floor==1&&!hitFlags[unitIdx])){
                        // On floor 0 map 7 every unit not in state 4 or 5 is forced back to 0 each
                        // tick. The chase, hit and grab checks all exclude this map, so these
                        // units only wander.
                        if(floor==0&&mapIndex==7&&(GameData.flagBytes[j]!=4&&GameData.flagBytes[j]!=5))
                            GameData.flagBytes[j]=0;
                        int speed=0;
                        switch(GameData.flagBytes[j]) {
                            case 0:
                                if(phase<=2&&!(floor==0&&mapIndex==7)){
                                    if((GameData.intLimits[j]>targetX&&facingLeft[unitIdx]&&GameData.intLimits[j]<targetX+64)||(GameData.intLimits[j]<targetX&&!facingLeft[unitIdx]&&GameData.intLimits[j]>targetX-64)){
                                        GameData.flagBytes[j]=1;
                                        heldIds[unitIdx]=facingRight?max(0,targetX):min(GameData.shortTable[mapIndex],targetX);
                                        heldCounts[unitIdx]=posY;
                                        speed=2; break;
                                    }
                                }
                                if(GameData.intLimits[j]==heldIds[unitIdx]&&GameData.intScores[j]==heldCounts[unitIdx]){
                                    // This picks a new wander point. x is a
                                    // ScreenRouter.random(42) offset from a window start clamped
                                    // to 0..shortTable-42, so a unit at x 100 on a 300-wide map
                                    // gets 79 + random(42). y restarts at 75 + random(25).
                                    heldIds[unitIdx] =ScreenRouter.random(42)+min(max(GameData.intLimits[j]-21,0),GameData.shortTable[mapIndex]-42);
                                    heldCounts[unitIdx]=75+ScreenRouter.random(25);
                                }
                                speed= 1; break;
                            case 1:
                                // From phase 3 on, a chasing unit drops back to wandering but
                                // still moves at speed 2 this tick.
                                if(phase>=3)
                                    GameData.flagBytes[j]=0;
                                if(GameData.intLimits[j]==heldIds[unitIdx]&&GameData.intScores[j]==heldCounts[unitIdx]){
                                    heldIds[unitIdx] =facingRight?max(0,targetX):min(GameData.shortTable[mapIndex]-16,targetX);
                                    heldCounts[unitIdx]=posY;
                                }
                                speed= 2; break;
                            case 2:
                                heldIds[unitIdx] =GameData.intLimits[j];
                                heldCounts[unitIdx]=GameData.intScores[j];
                                // A grabbing unit targets its own position, and it is released to
                                // knockback only while phase is at most 2 or equal to 5.
                                if(phase<=2){
                                    GameData.flagBytes[j]=3;
                                    animFrame3[unitIdx]=0;
                                }
                                if(phase==5){
                                    GameData.flagBytes[j]=3;
                                    animFrame3[unitIdx]=0;
                                }break;
                            case 3:
                                // Knockback moves the unit 4 px per tick toward the side it is not
                                // facing. It ends after one play of the frames between
                                // frameStarts[37] and frameStarts[38].
                                GameData.intLimits[j]=(short)(facingLeft[unitIdx]?max(0,GameData.intLimits[j]+4):min(GameData.shortTable[mapIndex],GameData.intLimits[j]-4));
                                break;
                            case 4: if(tickCount>cooldownUntil){
                                GameData.flagBytes[j]=5;
                                // Reaching state 5 also clears this unit's GameData.enabled slot,
                                // which is offset by results[floor].
                                GameData.enabled[GameData.results[floor]+j]=false;
                            } break;
                        }
                        // Floor 2 map 2 doubles speed, so wandering moves 2 px and chasing 4 px
                        // per tick.
                        if(floor==2&&mapIndex==2)speed<<=1;
                        // Units in states 4 and 5 skip the hit test, so a unit that has been hit
                        // cannot be hit again. Floor 0 map 7 units are never hit.
                        if(endTime!=-1&&GameData.flagBytes[j]<=3&&!(floor==0&&mapIndex==7)){
                            byte damage=0;
                            switch(actionType){
                                // damage is an x offset added to the unit before the hit test. Its
                                // size is 2, 5 or 12 px for actionTypes 5, 6 and 7, and its sign
                                // follows facing.
                                case 5:damage=(byte)(facingLeft[unitIdx]?2:-2) ;break;
                                case 6:damage=(byte)(facingLeft[unitIdx]?-5:5);break;
                                case 7:damage=(byte)(facingLeft[unitIdx]?12:-12);  break;
                            }
                            // Once an actionType 7 has passed endTime without animating, units
                            // stop taking hits. Touching the item box instead starts the animation
                            // and moves endTime one tick ahead.
                            if(!(actionType==7&&tickCount>endTime&&!animating)){
                                // A hit needs x within hitLeft..hitRight widened by 10 px on each
                                // side (no margin for actionType 6) and y within half the item
                                // height. On floor 2 only actionType 7 hits.
                                if(tickCount>=endTime&&animating&&GameData.intLimits[j]+damage+(actionType==6?0:10)>=hitLeft&&GameData.intLimits[j]+damage-(actionType==6?0:10)<=hitRight&&abs(GameData.intScores[j]-itemY)<itemHeight/2&&!(floor==2&&actionType!=7)){
                                    SoundManager.play(3,false);
                                    if(GameData.flagBytes[j]==2)
                                        selectOption(0);
                                    GameData.flagBytes[j]=4;
                                    // cooldownUntil is one static value shared by all units, so a
                                    // later hit also delays the change from state 4 to 5 for every
                                    // unit still in state 4.
                                    cooldownUntil=tickCount+10;
                                }
                            }
                            else
                            if(abs(GameData.intLimits[j]+damage-itemX)<itemWidth/2&&abs(GameData.intScores[j]-itemY)<itemHeight/2){
                                animating= true;
                                endTime=tickCount+1;
                            }
                        }
                        switch(GameData.flagBytes[j]){
                            case 0:
                            case 1:
                                // This only ever sets moveLocked, once any wandering or chasing
                                // unit is within 80 px of targetX. Nothing here clears it.
                                moveLocked|=abs(GameData.intLimits[j]-targetX)<80&!moveLocked;
                                if(tickCount<=deadlineTick){ //отступ
                                    heldIds[unitIdx] =facingRight?max(0,targetX-15):min(GameData.shortTable[mapIndex]-16,targetX+15);
                                    heldCounts[unitIdx]=posY;
                                }
                                // Each axis moves toward the held point by at most speed per tick.
                                // With held x 100 and speed 2, a unit at 95 gets s1 = 2 and a unit
                                // at 101 gets s1 = -1.
                                int s1=heldIds[unitIdx] <=GameData.intLimits[j]? max(heldIds[unitIdx] -GameData.intLimits[j],-speed): min(heldIds[unitIdx] -GameData.intLimits[j],speed);
                                int s2=heldCounts[unitIdx]<=GameData.intScores[j]? max(heldCounts[unitIdx]-GameData.intScores[j],-speed): min(heldCounts[unitIdx]-GameData.intScores[j],speed);
                                GameData.intLimits[j]+=s1;
                                // y is clamped to 75..100 before the random(2)-1 jitter is added,
                                // so the stored y is not held to that band.
                                GameData.intScores[j]= max(75,min(GameData.intScores[j]+s2,100))+ScreenRouter.random(2)-1;

                                // Facing changes only on horizontal movement, so it is kept while
                                // the unit moves only vertically or stands still.
                                if(s1!=0) facingLeft[unitIdx]=s1<0;

                                // A grab needs the player within 16 px in x and 5 px in y, after
                                // deadlineTick, while phase is at most 2.
                                if(phase<=2&&tickCount>deadlineTick&&!(floor==0&&mapIndex==7)&& (targetX<GameData.intLimits[j]+16&&targetX>GameData.intLimits[j]-16&& posY<GameData.intScores[j]+5&& posY>GameData.intScores[j]-5)){ //cause damage
                                    GameData.flagBytes[j]=2;
                                    animFrame3[unitIdx] =0;
                                    // The unit snaps 25 px to the player's left if it was on the
                                    // left and targetX-10 is not negative, or if it was on the
                                    // right but targetX+10 is past the map width. Otherwise it
                                    // snaps 25 px to the right.
                                    if(GameData.intLimits[j]<targetX&&targetX-10>=0||GameData.intLimits[j]>=targetX&&targetX+10>GameData.shortTable[mapIndex]){
                                        GameData.intLimits[j]=(short)(targetX-25);
                                        GameData.intScores[j] = posY-2;
                                        facingLeft[unitIdx]=false;
                                    }else{
                                        GameData.intLimits[j] =(short)(targetX+25);
                                        GameData.intScores[j] = posY-2;
                                        facingLeft[unitIdx]=true;
                                    }
                                    // This turns the player to face the grabbing unit.
                                    facingRight=!facingLeft[unitIdx];
                                    setSlotBounds();
                                    computeDrawPosition();
                                    selectOption(3);
                                }

                                // Walk frames advance only while the unit moves, and they wrap at
                                // the frame count of sprite 36.
                                if(s1!=0||s2!=0){
                                    animFrame3[unitIdx]++;
                                    if(animFrame3[unitIdx]==Sprites.frameStarts[37]-Sprites.frameStarts[36]) animFrame3[unitIdx] =0;
                                }
                                break;
                            case 2:
                                animFrame3[unitIdx]++;
                                if(animFrame3[unitIdx]==Sprites.frameStarts[35]-Sprites.frameStarts[34])
                                    animFrame3[unitIdx] =0;
                                break;
                            case 3:
                                animFrame3[unitIdx]++;
                                if(animFrame3[unitIdx]==Sprites.frameStarts[38]-Sprites.frameStarts[37]){
                                    animFrame3[unitIdx] =0;
                                    GameData.flagBytes[j]=0;
                                }
                                break;
                        }

                        // These checks sit inside the unit loop, so a branch can fire once per
                        // unit in the same tick while its guard still holds.
                        if(floor==0&&mapIndex==2&&isDead()&&GameData.typeCodes[4]>0){
                            handleFoundItem((byte) 4);
                            handleFoundItem((byte) 5);
                            openPagePair(5);
                            loadPageText("Вы нашли Ключ 106 и Ключ 107!");
                        } else
                        if(floor==1&&mapIndex==3&&isDead()&&!GameData.checked[30]){
                            openPagePair(32);
                            openPagePair(36);
                        }else if(floor==1&&mapIndex==13&&isDead()&&!GameData.checked[54]){
                            openPagePair(54);
                            loadPageText("Комната 215 открыта.");
                        }else if(floor==1&&mapIndex==8&&isDead()&&!GameData.checked[42]){
                            openPagePair(42);
                            if(guideVisible)
                                openPagePair(44);
                        }else if(floor==2&&mapIndex==3&&isDead()&&!GameData.checked[62]){
                            openPagePair(62);
                            openPagePair(63);
                        }else
                        if(floor==2&&mapIndex==0){
                            // The warning is shown only for the first grab while bossWarned is
                            // set.
                            if(GameData.flagBytes[j]==2&&bossWarned){
                                messageTimer=60;
                                setState((byte) 12);
                                showMessage("Используйте \"Смертельную Западню\" против мощного зла!",39,0);
                                bossWarned=false;
                            }else
                            if(!GameData.checked[58]&&isDead()){
                                openPagePair(58);
                                loadPageText("Комната 302 открыта!");
                            }
                        }else
                        if(floor==2&&mapIndex==2){
                            if(isDead()&&actionCounters[7]==-1)
                                beginAction((byte) 7);
                        } //end check for kill
                    }
                    // Both counters advance even for units skipped on floor 1, which keeps unitIdx
                    // equal to the unit's offset from extraBytes[mapIndex].
                    j++; unitIdx++;
                }
            }
    }

    private void updateBoss(){
        // -1 marks an unplaced boss, which starts at the map's horizontal centre with y 81. These
        // fields are static, so the position is shared by all instances.
        if(bossX==-1||bossY==-1){
            bossX=bossTargetX=GameData.shortTable[mapIndex]/2;
            bossY=bossTargetY=81;
        }
        bossX+=bossMovingLeft?-4:4;
        bossY+=bossTargetY<=bossY?-1:1;
        if(abs(bossTargetY-bossY)<=1) bossTargetY=75+ScreenRouter.random(25);
        // Within 4 px of the x target the boss reverses, then picks a target up to random(200) px
        // away in the new direction, clamped to 0..map width.
        if(abs(bossTargetX -bossX)<=4) bossMovingLeft =!bossMovingLeft;
        if(abs(bossTargetX -bossX)<=4) bossTargetX = max(0,min(bossX +(ScreenRouter.random(200)*(bossMovingLeft ?-1:1)),GameData.shortTable[mapIndex]));
        if(!isDead()){
            Sprites.loadSprite(38,false);
        }
        else{
            // Once every unit is dead, the boss heads for the centre and starts action 8 when it
            // gets within 4 px. drawBoss uses the same test to choose the still sprite.
            bossMovingLeft =(bossTargetX =GameData.shortTable[mapIndex]/2)<bossX;
            Sprites.loadSprite(38,false);
            if(abs(bossTargetX -bossX)<=4)
                beginAction((byte) 8);
        }
        if(endTime!=-1){
            if(actionType==7&&tickCount>endTime&&!animating){
                if(abs(bossX-itemX)<itemWidth/2&&abs(bossY-itemY)<itemHeight/2){
                    animating= true;
                    endTime=tickCount+1;
                }
            }else
            if(animating&&bossX>=hitLeft&&bossX<=hitRight&&abs(bossY-itemY)<itemHeight/2&&!(floor==2&&actionType!=7)&&!alive){
                SoundManager.play(3,false);
                alarmLevel--;
                // Setting alive blocks further hits. Only drawBoss clears it once tickCount passes
                // shootCooldown, and handleEvent calls drawBoss only in subState 8, so in any
                // other subState the boss stays unhittable.
                alive =true;
                shootCooldown=tickCount+10;
                cooldownUntil=tickCount+10;
            }
        }
        if(alarmLevel<=0){
            // When the alarm runs out, every unit not yet in state 5 is set to 4, so each reaches
            // 5 after cooldownUntil.
            byte count = (byte) (GameData.extraBytes[mapIndex+1]-GameData.extraBytes[mapIndex]);
            for(byte i=0;i<count;i++)
                if(GameData.flagBytes[GameData.extraBytes[mapIndex]+i]!=5){
                    GameData.flagBytes[GameData.extraBytes[mapIndex]+i]=4;
                }
            phase=0;
            // Action 14 is started once and this tick ends. State 10 follows once its counter
            // passes 2.
            if(actionCounters[14]==-1) {
                beginAction((byte) 14);
                captionX=-1;
                return;
            }
            if(actionCounters[14]>2)
                setState((byte) 10);
        }
    }

    // true when every unit of the current map is in state 5
    private boolean isDead(){
        boolean dead=true;
        // An empty unit range gives count 0, so the method returns true and a map with no units
        // counts as dead.
        byte count = (byte) (GameData.extraBytes[mapIndex+1]-GameData.extraBytes[mapIndex]);
        for(byte i=0;i<count;i++)
            if(GameData.flagBytes[GameData.extraBytes[mapIndex]+i]!=5)
                dead=false;
        return dead;
    }

    private void drawEnemies(ImageGraphics g){
        for(int i=0;i<enemyX.length;i++){
            // An enemy hangs on a line from the top while posY is at least 5 px below it. The
            // first enemy to get closer sets the static dropping flag for all enemies, and nothing
            // here clears it.
            if((posY -enemyY[i])>=5&&!dropping){
                g.setColorValue(0x6a5a39);
                g.drawLine(enemyX[i],0,enemyX[i],enemyY[i]);
                Sprites.drawSprite(g,18,enemyX[i],enemyY[i],0,false);
            }else{
                if(!dropping) queueAction(0xffffff);
                dropping = true;
            }
            if(dropping){
                if(actionCounters[12]==-1&&tickCount>blinkTime)
                    beginAction((byte) 12);
                // enemyX is compared with targetX-cameraX, so it is in screen space. The sprite
                // frame is chosen to face the player.
                if(enemyX[i]<targetX -cameraX)
                    Sprites.drawSprite(g,19,enemyX[i],enemyY[i]+ScreenRouter.random(4)-2,0,false);
                else
                    Sprites.drawSprite(g,19,enemyX[i],enemyY[i]+ScreenRouter.random(4)-2,1,false);
            }
        }
    }

    private void drawBoss(ImageGraphics g){
        if(isDead()&&abs(bossTargetX - bossX)<=4){
            Sprites.drawSprite(g,39,bossX -cameraX,bossY,0,false);
            return;
        }
        if(alive){
            if(tickCount>shootCooldown)
                alive =false;
            if(tickCount%2==0)
                Sprites.drawSprite(g,38,bossX -cameraX,bossY, bossMovingLeft ?1:0,false);
        } else if(alarmLevel>0)
            Sprites.drawSprite(g,38,bossX -cameraX,bossY, bossMovingLeft ?1:0,false);
    }

    private void stopSounds(){
        if(SoundManager.isSoundEnabled())
            SoundManager.play(0,false);
        host.setScreen((byte) 3);
    }

    public final void handleEvent(ImageGraphics g){
        switch(state){
            case 6:
            case 12:
                drawScene(g);
                g.setColorRgb(255,255,255);
                g.drawLine(10,12,10,17);
                g.drawLine(10,12,15,12);
                g.drawLine(118,12,113,12);
                g.drawLine(118,12,118,17);
                g.drawLine(10,88,15,88);
                g.drawLine(10,88,10,83);
                g.drawLine(118,88,118,83);
                g.drawLine(118,88,113,88);
                switch(subState){
                    case 1:
                        if(actionCounters[subState]<4)
                            drawMarker(g,39,0); else
                            drawMarker(g,38,0);
                        break;
                    case 3:
                        if(actionCounters[3]<2) drawMarker(g,39,1);
                        else if(actionCounters[3]<4) drawMarker(g,38,1);
                        else
                            g.drawImage(35,bossX, bossY -10);
                        break;
                    case 4:
                        if(actionCounters[4]<=11) drawMarker(g,39,0);
                        else
                        if(actionCounters[4]<=12) drawMarker(g,38,0);
                        break;
                    case 5:
                        if(actionCounters[5]==4||actionCounters[5]==5&&tickCount%2==0)
                            Sprites.drawSprite(g,36,facingRight ?20:108,posY,facingRight ?1:0,false);
                        break;
                    case 6:
                        if(actionCounters[subState]<=22) drawMarker(g,39,0);
                        else drawMarker(g,38,0);
                        if(actionCounters[subState]==17){
                            g.resetClip();
                            g.setColorValue(0);
                            String words="Девочка, \"Выживи! Моя девочка! Не теряй надежду, ты всё ещё жива!\"";
                            String[] lines=BookScreen.smallFont.wrapText(words.toCharArray(),128-Sprites.spriteWidths[27]-4);
                            int lineCount =lines.length;
                            charIndex =0;
                            // The box is at least the icon height plus 5 px, and the wrap width
                            // leaves room for sprite 27 at the right edge.
                            int h=max(lineCount *lineHeight,Sprites.imageHeights[scrollX]+5);
                            g.setColorValue(0x090909);
                            g.fillRect(0,73,128,h+15);
                            g.setColorValue(0xffffff);
                            g.drawRect(0,73,127,h+15-1);
                            Sprites.drawIcon(g,27,128-Sprites.spriteWidths[27]-5,77,0);
                            for(int l=0,i=0;i<lineCount &&l<LIMIT;i++,l++)
                                BookScreen.smallFont.drawAligned(g,4,77+l*lineHeight,lines[i],(byte) 0);
                        }
                        break;
                    case 7:
                        if(actionCounters[7]>=3&&actionCounters[7]<=7)
                            drawMarker(g,39,facingRight?0:1);
                        else if(actionCounters[7]>7)
                            drawMarker(g,38,facingRight?0:1);
                        if(actionCounters[7]==5||actionCounters[7]==6)
                            g.drawImage(36,facingRight ?bossX+10:bossX -10,bossY -Sprites.spriteHeights[39]/2);
                        break;
                    case 8:
                        drawBoss(g);
                        break;
                    case 13:
                        g.setColorValue(0x000000);
                        g.fillCircle(bossX -cameraX-15,bossY-5,buttonRect[2]-5,buttonRect[3],0,360);
                        Sprites.drawSprite(g,39,bossX -cameraX,bossY,0,false);
                        break;
                }if(clickable) drawItemList(g);
                break;
            case 0:
                drawShaft(g);
                g.setColorValue(0x071511);
                g.fillRect(14, 10, 100, 67);
                g.setColorValue(0x6a5a39);
                g.drawRect(14, 10, 100, 67);
                g.setClip(14, 10, 100, 67);
                for(int i=firstLine,l=0;i<lineCount2 &&l<LIMIT-1;i++,l++) smallFont.drawString(g,16,11+l*lineHeight+cameraOffset,textLines[i]);
                g.drawImage(6,114-Sprites.imageWidths[6]-1,12);
                g.drawImageClipped(6,114-Sprites.imageWidths[6]-1,69-Sprites.imageHeights[6]-2,2);
                break;
            case 3:
                drawTransition(g);
                break;
            case 9:
                drawPauseMenu(g);
                break;
            case 1:
                drawScene(g);
                if(clickable) drawItemList(g);
                break;
            case 11:
                drawTextPage(g);
                break;
            case 10:
                drawScene(g);
                drawDialogue(g);
                break;
            case 5:
                drawScene(g);
                drawRoomStatus(g);
                break;
            case 7:
                drawScene(g);
                drawMainMenu(g);
                break;
            case 4:
                drawScene(g);
                // actionCounter moves in steps of 20. At 0 and 20 the box grows around y 63 (20
                // gives a 40 px box at y 43). From 40 on, the contents are drawn instead.
                actionCounter =timeline *20;
                if(actionCounter<=33){
                    g.setColorValue(0x071511);
                    g.fillRect(14, 63-actionCounter,100,actionCounter<<1);
                    g.setColorValue(0x6a5a39);
                    g.drawRect(14, 63-actionCounter,100,actionCounter<<1);
                } else{
                    drawCursor(g,true);
                    smallFont.drawAligned(g, 64, 30-lineHeight-1,statusText, (byte) 1);
                    if(-GameData.typeCodes[slots[matchIndex]]==4) {
                        if ((chapter == 2 && GameData.typeCodes[20] < 0)
                                || (chapter == 3 && (GameData.typeCodes[48] < 0 || GameData.typeCodes[20] < 0))
                                || (chapter == 4 && (GameData.typeCodes[43] < 0 || GameData.typeCodes[48] < 0 || GameData.typeCodes[20] < 0))) {
                            g.drawImage(19, 16, 30 - lineHeight + 2);
                        }
                        if ((chapter == 1 && (GameData.typeCodes[43] < 0 || GameData.typeCodes[48] < 0 || GameData.typeCodes[56] < 0 || GameData.typeCodes[57] < 0 || GameData.typeCodes[58] < 0 || GameData.typeCodes[59] < 0 || GameData.typeCodes[60] < 0))
                                || (chapter == 2 && (GameData.typeCodes[48] < 0 || GameData.typeCodes[56] < 0 || GameData.typeCodes[57] < 0 || GameData.typeCodes[58] < 0 || GameData.typeCodes[59] < 0 || GameData.typeCodes[60] < 0))
                                || (chapter == 3 && (GameData.typeCodes[56] < 0 || GameData.typeCodes[57] < 0 || GameData.typeCodes[58] < 0 || GameData.typeCodes[59] < 0 || GameData.typeCodes[60] < 0)))
                            g.drawImageClipped(19, 112 - Sprites.imageWidths[19], 30 - lineHeight + 2, 1);
                    }
                    if (-GameData.typeCodes[slots[matchIndex]]== 4&&chapter==4){
                        int x=64-(Sprites.compositeWidths[0]>>1);
                        // Part j is drawn only when typeCodes[56+j] is negative, so parts map in
                        // order onto typeCodes from 56. x centres the composite on 64.
                        for(int i=Sprites.compositeStarts[0],j=0;i<Sprites.compositeStarts[1];i++,j++){
                            if(GameData.typeCodes[56+j]<0)
                                g.drawImage(Sprites.partImages[0+i],x+Sprites.partX[0+i],34+Sprites.partY[0+i]);
                        }
                    }else {
                        g.setClip(14, 30, 100, 67);
                        for(int i=firstLine,l=0;i<lineCount2&&l<LIMIT;i++,l++) smallFont.drawString(g,16,30+l*lineHeight+1,textLines[i]);}
                    if ((chapter != 4||-GameData.typeCodes[slots[matchIndex]]==21)) {
                        // Scroll arrows appear when lines lie above firstLine, or when more than
                        // LIMIT lines remain below it.
                        if (firstLine != 0)
                            g.drawImage(6, 112 - Sprites.imageWidths[6], 32);
                        if (firstLine < lineCount2 - LIMIT)
                            g.drawImageClipped(6, 112 - Sprites.imageWidths[6], 95 - Sprites.imageHeights[6], 2);
                    }
                }
                break;
        }
    }

    private ScreenRouter host;
    public static BitmapFont largeFont;
    public static BitmapFont smallFont;
    private static final int lineHeight;
    private static int actionPressed;
    private static int secTicks;
    private static boolean shaft;
    private boolean actionStatus;
    private boolean lineSpace;
    private boolean touched;
    private boolean dirty;
    private boolean busy;
    private boolean fireHeld;
    private boolean round;
    private static boolean paused=false;
    private int messageTimer;
    private int dotBlink;
    private int tickCount;
    private byte state;
    private int timeline;
    private byte subState;
    private byte[] actionCounters;
    private int captionX;
    private static final int LIMIT;
    private String[] textLines;
    private int chapter;
    private String statusText;
    private int lineCount2;
    private int charIndex;
    private int firstLine;
    private int scrollX;
    private boolean clickable;
    private int cameraOffset;
    private int actionCounter;
    private static int cursorY;
    private int animFrame;
    private int blinkTime;
    private static boolean[] hitFlags  =new boolean[3];
    private static boolean bossWarned;
    private static boolean moveLocked;
    private static int[] heldIds =new int[3];
    private static int[] heldCounts =new int[3];
    private static boolean[] facingLeft=new boolean[3];
    private static int[] animFrame3=new int[3];
    private static int cooldownUntil;
    private static int MOVE_STEP =5;
    private int phase;
    private boolean facingRight;
    private int energy;
    private int deadlineTick;
    private int targetX;
    private int posY;
    private byte mapIndex;
    private byte floor;
    private int cameraX;
    private static int[] buttonRect=new int[4];
    private static int bossX=-1;
    private static int bossY=-1;
    private static int bossTargetX;
    private static int bossTargetY;
    private static boolean bossMovingLeft=false;
    private static byte alarmLevel;
    private static boolean alive;
    private static int shootCooldown;
    private byte slots[];
    private int matchIndex;
    private int actionType;
    private int endTime;
    private boolean animating;
    private int itemX;
    private int itemY;
    private int itemWidth;
    private int itemHeight;
    private int hitLeft;
    private int hitRight;
    private static int[] enemyX=new int[5];
    private static int[] enemyY=new int[5];
    private static boolean dropping;
    private boolean guideVisible;

}
