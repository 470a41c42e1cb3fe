package galvinix.desktop.player
